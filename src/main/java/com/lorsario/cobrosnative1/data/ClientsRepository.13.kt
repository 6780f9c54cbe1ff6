/*
 * Sends fines and payments on loans for the current session and keeps a local queue of pending
 * operations for later sending. addMulta calls the API first and queues the operation only when
 * the call throws an IOException. addAbono always works locally first: it calls
 * updateLocalLoanWithAbono, adjusts the daily summary held in apiDetailsFlow, and queues the
 * payment. It then starts a background client refresh without waiting for it.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.lorsario.cobrosnative1.data.remote.CobroDetalleItemDto
import com.google.gson.Gson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ClientsRepository(
    context: Context,
    private val tokenStore: TokenStore
) {
    private val gson = Gson()
    private val database = AppDatabase.getDatabase(context)

    /**
     * Holds the last known collection summary. While it is null, updateLocalSummary returns early
     * and the optimistic summary change is skipped.
     */
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)
    // ==================== MULTAS ====================

    suspend fun addMulta(prestamoId: Int, monto: Double, detalle: String?): Result<String> {
        return try {
            // A missing sid fails at once, before any network call, and nothing is queued.
            val sid = tokenStore.getSid() ?: return Result.failure(IllegalStateException("No hay sesión activa"))
            val response = ApiService.api.addMulta(sid, prestamoId, monto, detalle)
            
            if (response.isSuccessful) {
                val body = response.body()
                // Both "ok" and "success" count as success. A successful HTTP response with a null
                // body is treated as a failure.
                if (body != null && (body.status == "ok" || body.status == "success")) {
                    Result.success(body.msg ?: "Multa agregada")
                } else {
                    // The message comes from error, then msg, then the fixed fallback text.
                    Result.failure(IllegalStateException(body?.error ?: body?.msg ?: "Error al agregar multa"))
                }
            } else {
                Result.failure(handleError(response))
            }
        } catch (e: Exception) {
            // Only an IOException queues the fine as "ADD_MULTA" and returns success, so success
            // does not mean the server accepted it. Any other exception is returned as a failure.
            if (e is IOException) {
                val payload = mapOf(
                    "prestamo_id" to prestamoId,
                    "monto" to monto,
                    "detalle" to detalle
                )
                val op = PendingTransactionEntity(
                    operationType = "ADD_MULTA",
                    payloadJson = gson.toJson(payload)
                )
                database.pendingTransactionDao().insert(op)
                Result.success("Guardado localmente (Offline)")
            } else {
                Result.failure(e)
            }
        }
    }

    // ==================== COBROS ====================

    private suspend fun updateLocalSummary(amount: Double) {
        val current = apiDetailsFlow.value ?: return
        
        // For example, cobrado_hoy "100" plus an amount of 25.0 gives 125.0, which is stored back
        // as the string "125.0".
        val newCobrado = parseMoneyGlobal(current.cobrado_hoy) + amount
        val newCaja = parseMoneyGlobal(current.caja_actual) + amount
        
        // Create new list copies
        val newDetCobrado = current.det_cobrado_hoy?.toMutableList() ?: mutableListOf()
        // The time is formatted as HH:mm in the device's default locale.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val timeStr = sdf.format(Date())
        
        // The entry is inserted at index 0, so the newest payment is listed first. Its amount is
        // stored as Double.toString, for example "25.0".
        newDetCobrado.add(0, CobroDetalleItemDto("Pago Reciente", "", amount.toString(), timeStr, null, null, null))
        
        val newData = current.copy(
            cobrado_hoy = newCobrado.toString(),
            caja_actual = newCaja.toString(),
            det_cobrado_hoy = newDetCobrado
        )
        
        // Emit new state
        apiDetailsFlow.value = newData
        
        // Persist locally
        val jsonDetails = gson.toJson(newData)
        // Saves the whole updated summary as JSON through tokenStore.
        tokenStore.saveCobroDetalle(jsonDetails)
    }

    suspend fun addAbono(prestamoId: Int, monto: Double, lat: Double?, lng: Double?): Result<String> {
        // 1. ACTUALIZACIÓN LOCAL INMEDIATA
        try {
            // The local updates run before queuing. If either one throws, the payment is not
            // queued and a failure is returned.
            updateLocalLoanWithAbono(prestamoId, monto)
            
            // Resumen de Cobros (Cobrado Hoy / Caja) se actualiza ahora de forma optimista
            updateLocalSummary(monto)
            
            // 2. ENCOLAR PARA ENVÍO REAL
            val loan = database.loanDao().getLoanById(prestamoId)

            // Missing coordinates are sent as 0.0.
            val payloadMap = mutableMapOf<String, Any>(
                "prestamo_id" to prestamoId,
                "monto" to monto,
                "lat" to (lat ?: 0.0),
                "lng" to (lng ?: 0.0)
            )
            // codigo_prestamo is added only when the local loan exists and its code is not blank.
            if (!loan?.codigo_prestamo.isNullOrBlank()) {
                payloadMap["codigo_prestamo"] = loan!!.codigo_prestamo!!
            }

            // Guardar en BD local pendiente
            val op = PendingTransactionEntity(
                operationType = "ADD_ABONO",
                payloadJson = gson.toJson(payloadMap)
            )
            database.pendingTransactionDao().insert(op)
            
            // 3. ACTUALIZACIÓN EN SEGUNDO PLANO
            try {
                val sid = tokenStore.getSid()
                if (sid != null) {
                    // This is fire-and-forget on GlobalScope. Errors are swallowed, and the queued
                    // operation stays in the database.
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            val freshApiClients = ApiService.api.getClients(sid)
                            updateLocalDatabase(freshApiClients.data)
                        } catch (e: Exception) {
                            // Ignorar error; la operación queda pendiente en la BD local
                        }
                    }
                }
            } catch (e: Exception) { e.printStackTrace() }
            
            // Success here only means the payment was queued locally.
            return Result.success("Abono agregado (Sincronizando...)")
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure(e)
        }
    }

}
