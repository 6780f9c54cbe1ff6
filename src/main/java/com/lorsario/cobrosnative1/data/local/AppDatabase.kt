package com.lorsario.cobrosnative1.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import com.lorsario.cobrosnative1.data.local.dao.ApiLogDao
import com.lorsario.cobrosnative1.data.local.dao.ClientDao
import com.lorsario.cobrosnative1.data.local.dao.LoanDao
import com.lorsario.cobrosnative1.data.local.dao.PendingTransactionDao

abstract class AppDatabase : RoomDatabase() {
    abstract fun loanDao(): LoanDao
    abstract fun clientDao(): ClientDao
    abstract fun pendingTransactionDao(): PendingTransactionDao
    abstract fun apiLogDao(): ApiLogDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "cobros_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
