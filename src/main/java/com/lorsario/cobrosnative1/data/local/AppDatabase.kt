/*
 * Declares a Room database over four entity tables and hands out one shared instance. Callers
 * reach the DAOs through the instance from getDatabase, which builds it lazily under a lock;
 * closeForTests closes and clears it so the next call builds a new one.
 */
package com.lorsario.cobrosnative1.data.local

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lorsario.cobrosnative1.data.local.dao.ApiLogDao
import com.lorsario.cobrosnative1.data.local.dao.ClientDao
import com.lorsario.cobrosnative1.data.local.dao.LoanDao
import com.lorsario.cobrosnative1.data.local.dao.PendingTransactionDao
import com.lorsario.cobrosnative1.data.local.entity.ApiLogEntity
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity

/**
 * At version 1 with schema export off and no migrations registered, a version bump falls back to
 * the destructive builder option, so stored rows are dropped instead of migrated.
 */
@Database(
    entities = [ClientEntity::class, LoanEntity::class, PendingTransactionEntity::class, ApiLogEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun loanDao(): LoanDao
    abstract fun clientDao(): ClientDao
    abstract fun pendingTransactionDao(): PendingTransactionDao
    abstract fun apiLogDao(): ApiLogDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the unlocked read of the volatile field is the fast path,
            // and the second check inside synchronized stops two threads from both building a
            // database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cobros_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                .also { INSTANCE = it }
            }
        }

        /** Closes and drops the shared instance so the next getDatabase opens a new one (tests). */
        @VisibleForTesting
        fun closeForTests() = synchronized(this) {
            INSTANCE?.close()
            INSTANCE = null
        }
    }
}
