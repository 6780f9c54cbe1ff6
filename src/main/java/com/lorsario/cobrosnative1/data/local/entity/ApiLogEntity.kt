package com.lorsario.cobrosnative1.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * timestamp defaults to creation time in epoch milliseconds; getAllLogs orders by it, newest
 * first.
 */
@Entity(tableName = "api_logs")
data class ApiLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val url: String,
    val method: String,
    val status: Int,
    val durationMs: Long,
    val requestBody: String?,
    val responseBody: String?,
    val headers: String?,
    val error: String?,
    val networkType: String,
    val timestamp: Long = System.currentTimeMillis()
)
