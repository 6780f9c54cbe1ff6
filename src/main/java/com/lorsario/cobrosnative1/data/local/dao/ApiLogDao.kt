/*
 * Records HTTP request logs in the api_logs table, streams them newest first as a Flow that
 * re-emits on each change, and clears them all.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.ApiLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ApiLogDao {
    @Insert
    suspend fun insert(log: ApiLogEntity)

    @Query("SELECT * FROM api_logs ORDER BY timestamp DESC")
    fun getAllLogs(): Flow<List<ApiLogEntity>>

    @Query("DELETE FROM api_logs")
    suspend fun clearLogs()
}
