/*
 * Reads and writes the clients table: list reads come as a Flow, single reads and writes are
 * suspend calls, and removal is a hard delete or a soft delete that only stamps deleted_at.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClientDao {
    /**
     * There is no deleted_at filter, so soft-deleted clients still appear in this list.
     */
    @Query("SELECT * FROM clients ORDER BY nombre ASC")
    fun getAllClients(): Flow<List<ClientEntity>>

    @Query("SELECT * FROM clients WHERE id = :id")
    suspend fun getClientById(id: Int): ClientEntity?

    @Query("UPDATE clients SET has_paid_day = :hasPaid WHERE id = :id")
    suspend fun updateClientPaidStatusById(id: Int, hasPaid: Boolean)

    @Query("DELETE FROM clients WHERE id IN (:ids)")
    suspend fun deleteClientsByIds(ids: List<Int>)

    /**
     * REPLACE removes any row with the same key before inserting, so a client sent again
     * overwrites the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(client: ClientEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clients: List<ClientEntity>)

    /**
     * This matches by cedula, so every row sharing that cedula is updated.
     */
    @Query("UPDATE clients SET has_paid_day = :hasPaid WHERE cedula = :cedula")
    suspend fun updateClientPaidStatus(cedula: String, hasPaid: Boolean)

    @Query("UPDATE clients SET deleted_at = :timestamp, updated_at = :timestamp WHERE id = :id")
    suspend fun softDelete(id: Int, timestamp: Long)

    @Query("DELETE FROM clients")
    suspend fun deleteAll()

    /**
     * An empty ids list matches every row and clears the table.
     */
    @Query("DELETE FROM clients WHERE id NOT IN (:ids)")
    suspend fun deleteClientsNotIn(ids: List<Int>)

    @Query("UPDATE clients SET photo_url = :photoUrl WHERE id = :id")
    suspend fun updateClientPhoto(id: Int, photoUrl: String?)

    /**
     * Sets has_active_loan from the client's stored loans: one not deleted, not closed, with
     * deuda above 0.01 (the rule the clients list applies).
     */
    @Query(
        "UPDATE clients SET has_active_loan = EXISTS (SELECT 1 FROM loans WHERE loans.cliente_id = :clientId " +
            "AND loans.deleted_at IS NULL AND (loans.estado IS NULL OR LOWER(loans.estado) IN ('activo', 'vigente')) " +
            "AND CAST(REPLACE(loans.deuda, ',', '') AS REAL) > 0.01) WHERE id = :clientId"
    )
    /**
     * Example: deuda '1,250.50' loses its comma, casts to 1250.5 and counts; a client with no
     * qualifying loan gets 0 from EXISTS.
     */
    suspend fun refreshLoanSummary(clientId: Int)
}
