package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Operación guardada offline (type: PAY_QUOTAS, ADD_ABONO, ADD_LOAN, ...) con su payload JSON,
 * reenviada por syncPendingTransactions. retry_count, error_message y last_attempt registran los
 * intentos fallidos.
 */
@Entity(tableName = "pending_transactions")
data class PendingTransactionEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val type: String,
    val payload: String,
    val timestamp: Long = System.currentTimeMillis(),
    val retry_count: Int = 0,
    val error_message: String? = null,
    val last_attempt: Long? = null
)
