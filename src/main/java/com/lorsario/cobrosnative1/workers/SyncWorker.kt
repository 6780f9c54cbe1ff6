package com.lorsario.cobrosnative1.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException

/**
 * Replays the pending queue once the network is back. Entries a network failure leaves behind
 * keep their retry count under the cap (still active), so the work is retried with backoff.
 */
class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val database = AppDatabase.getDatabase(applicationContext)
        val repository = ClientsRepository(TokenStore(applicationContext), database)
        return try {
            repository.syncPendingTransactions()
            val left = withContext(Dispatchers.IO) {
                database.pendingTransactionDao().getActivePendingTransactions()
            }
            if (left.isEmpty()) Result.success() else Result.retry()
        } catch (e: IOException) {
            Result.retry()
        }
    }
}
