/*
 * Manages queued transactions with a retry counter: rows with retry_count below 3 are the active
 * ones, and rows at 3 or more are removed in bulk by clearSynced.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface PendingTransactionDao {
    @Query("SELECT * FROM pending_transactions")
    fun getAllPendingTransactionsFlow(): Flow<List<PendingTransactionEntity>>

    /**
     * This is not suspend and returns a plain list, so callers must run it off the main thread.
     */
    @Query("SELECT * FROM pending_transactions WHERE retry_count < 3")
    fun getActivePendingTransactions(): List<PendingTransactionEntity>

    @Query("SELECT * FROM pending_transactions")
    fun getAllPendingTransactions(): List<PendingTransactionEntity>

    @Insert
    suspend fun insert(transaction: PendingTransactionEntity)

    @androidx.room.Update
    suspend fun update(transaction: PendingTransactionEntity)

    @Query("DELETE FROM pending_transactions WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Query("DELETE FROM pending_transactions WHERE retry_count >= 3")
    suspend fun clearSynced()
}
