/*
 * Maps TransactionEntity onto the same pending_transactions table that PendingTransactionDao uses,
 * offering a Flow, a one-shot list, an insert and deletes by id or by entity.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.TransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Query("SELECT * FROM pending_transactions")
    fun getPendingTransactionsFlow(): Flow<List<TransactionEntity>>

    @Insert
    suspend fun insert(transaction: TransactionEntity)

    @Query("DELETE FROM pending_transactions WHERE id = :id")
    suspend fun deleteById(id: Int)

    @Delete
    suspend fun delete(transaction: TransactionEntity)

    @Query("SELECT * FROM pending_transactions")
    suspend fun getPendingTransactions(): List<TransactionEntity>
}
