package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The rows of pending_transactions as TransactionDao reads them; same columns as
 * PendingTransactionEntity.
 */
@Entity(tableName = "pending_transactions")
data class TransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val payload: String,
    val timestamp: Long = System.currentTimeMillis(),
    val retry_count: Int = 0,
    val error_message: String? = null,
    val last_attempt: Long? = null
)
