/*
 * Accesses the loans table by cedula, client id, codigo or id, with REPLACE inserts, soft deletes
 * through deleted_at and bulk deletes that keep only the listed ids. Only getLoanById hides
 * soft-deleted rows; the other reads return them too.
 */
package com.lorsario.cobrosnative1.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LoanDao {
    @Query("SELECT * FROM loans WHERE cliente_cedula = :cedula")
    suspend fun getLoansByCedula(cedula: String): List<LoanEntity>

    @Query("SELECT * FROM loans WHERE cliente_id = :clienteId")
    suspend fun getLoansByClientId(clienteId: Int): List<LoanEntity>


    /**
     * LIMIT 1 without ORDER BY returns an unspecified row if several share the code;
     * countLoansByCode shows how many there are.
     */
    @Query("SELECT * FROM loans WHERE codigo = :code LIMIT 1")
    suspend fun getLoanByCode(code: String): LoanEntity?

    @Query("SELECT * FROM loans WHERE id = :id AND deleted_at IS NULL LIMIT 1")
    suspend fun getLoanById(id: Int): LoanEntity?

    @Query("SELECT * FROM loans WHERE id = :id LIMIT 1")
    suspend fun getLoanByIdIncludeDeleted(id: Int): LoanEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(loan: LoanEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(loans: List<LoanEntity>)

    /**
     * The row stays; afterwards getLoanById returns null for it while getLoanByIdIncludeDeleted
     * still finds it.
     */
    @Query("UPDATE loans SET deleted_at = :timestamp, updated_at = :timestamp WHERE id = :id")
    suspend fun softDelete(id: Int, timestamp: Long)

    @Query("DELETE FROM loans WHERE codigo = :code")
    suspend fun deleteByCode(code: String)

    /**
     * This removes only rows with is_temporary = 1, so a non-temporary loan with the same codigo
     * survives, unlike with deleteByCode.
     */
    @Query("DELETE FROM loans WHERE codigo = :code AND is_temporary = 1")
    suspend fun deleteTemporaryByCode(code: String)

    @Query("SELECT * FROM loans")
    fun getAllLoansFlow(): kotlinx.coroutines.flow.Flow<List<LoanEntity>>

    @Query("SELECT * FROM loans")
    suspend fun getAllLoans(): List<LoanEntity>

    @Query("DELETE FROM loans")
    suspend fun deleteAll()

    /**
     * Only the listed ids are kept; an empty list deletes every loan.
     */
    @Query("DELETE FROM loans WHERE id NOT IN (:ids)")
    suspend fun deleteLoansNotIn(ids: List<Int>)

    /**
     * This is scoped to one client, so loans of other clients are untouched whatever ids holds.
     */
    @Query("DELETE FROM loans WHERE id NOT IN (:ids) AND cliente_id = :clienteId")
    suspend fun deleteLoansNotInForClient(clienteId: Int, ids: List<Int>)

    @Query("DELETE FROM loans WHERE id NOT IN (:ids) AND cobro_id = :cobroId")
    suspend fun deleteLoansNotInForCobro(cobroId: Int, ids: List<Int>)

    @Query("DELETE FROM loans WHERE cliente_id = :clienteId")
    suspend fun deleteAllByClientId(clienteId: Int)

    @Query("SELECT COUNT(*) FROM loans WHERE codigo = :code")
    suspend fun countLoansByCode(code: String): Int

    @Query("DELETE FROM loans WHERE id IN (:ids)")
    suspend fun deleteLoansByIds(ids: List<Int>)
}
