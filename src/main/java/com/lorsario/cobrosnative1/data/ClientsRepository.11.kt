/*
 * Loads loan detail from the remote API and mirrors it into the local Room-backed loan table,
 * which serves as the offline fallback. A session id from the token store gates every remote call.
 * Server data decides whether the local row is removed, soft-deleted or overwritten, and the local
 * row is then read whenever the remote path yields nothing.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.local.entity.toEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import java.io.IOException

class ClientsRepository(
    private val tokenStore: TokenStore,
    val database: AppDatabase
) {
    /**
     * Returns the server detail when it is valid and live; otherwise any failure or exception is
     * swallowed and the result comes from the local row.
     */
    suspend fun loadLoanDetail(prestamoId: Int): Result<PrestamoDetalleData> {
        try {
            val sid = tokenStore.getSid()
            if (sid != null) {
                val response = ApiService.api.loanDetail(sid, prestamoId)
                if (response.isSuccessful) {
                    val body = response.body()
                    val detail = body?.data
                    if (body != null && body.success && detail != null) {
                        // Validar estado para evitar datos zombie/anulados
                        val status = detail.estado?.lowercase() ?: "activo"
                        // Annulled or removed loans always return failure here and never reach the
                        // local fallback, even if deleting the row failed.
                        if (status == "anulado" || status == "eliminado") {
                            try {
                                database.loanDao().deleteLoansByIds(listOf(prestamoId))
                            } catch (e: Exception) { }
                            try {
                                syncLight()
                            } catch (e: Exception) { }
                            return Result.failure(IllegalStateException("El préstamo fue anulado"))
                        }

                        val oldLoan = database.loanDao().getLoanById(prestamoId)
                        // A server cliente_id of 0 or null keeps the stored one: server 0 with
                        // stored 15 gives 15.
                        val resolvedClientId = detail.cliente_id?.takeIf { it > 0 } ?: oldLoan?.cliente_id
                        
                        val entity = detail.toEntity(resolvedClientId)
                        val debt = entity.deuda?.toDoubleOrNull() ?: 0.0
                        
                        // Marcar como pagado si la deuda está en 0 o está finalizado
                        val finalEntity = if (status == "finalizado" || (status == "activo" && debt <= 0.01)) {
                            entity.copy(estado = "pagado")
                        } else {
                            entity
                        }
                        
                        database.loanDao().insert(finalEntity)
                        return Result.success(detail)
                    } else {
                        // Respuesta sin datos válidos: marcar como eliminado localmente
                        try {
                            // After marking the row, control falls through to the local read at
                            // the end.
                            database.loanDao().softDelete(prestamoId, System.currentTimeMillis())
                        } catch (e: Exception) { }
                    }
                } else if (response.code() == 404) {
                    // El servidor respondió explícitamente que no existe
                    try {
                        database.loanDao().softDelete(prestamoId, System.currentTimeMillis())
                    } catch (e: Exception) { }
                }
            }
        } catch (e: Exception) { }

        // Reached when there is no session id, a non-404 error, invalid data or a swallowed
        // exception.
        val localLoan = database.loanDao().getLoanById(prestamoId)
        return if (localLoan != null) {
            Result.success(localLoan.toDto())
        } else {
            Result.failure(IOException("No se pudo cargar el detalle del préstamo (Offline y sin datos locales)"))
        }
    }

    suspend fun getLocalLoanDetail(prestamoId: Int): PrestamoDetalleData? {
        return database.loanDao().getLoanById(prestamoId)?.toDto()
    }
}
