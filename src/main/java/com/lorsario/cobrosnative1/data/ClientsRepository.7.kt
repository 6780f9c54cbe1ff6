/*
 * Synchronizes the collector's session state with the server. The light sync first tries to push
 * pending transactions, ignoring any failure. It then fetches the detail for the stored cobro id,
 * publishes it to an in-memory state flow, and refreshes the cached cash box and currency symbol.
 * Finally it syncs clients. Failures come back as Result.failure instead of being thrown.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class ClientsRepository(
    private val tokenStore: TokenStore
) {

    /**
     * Holds the latest server detail; it stays null until the first successful detail fetch.
     */
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)

    suspend fun syncLight_IoAF18A(): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            // Without a session id nothing is sent, and the sync fails right away.
            val sid = tokenStore.getSid() ?: return@withContext Result.failure(IllegalStateException("No hay sesión activa"))

            // Intentar sincronizar transacciones pendientes, pero no fallar el sync si hay error
            try {
                syncPendingTransactions(sid)
            } catch (e: Exception) {
                // Log el error pero continuar con el sync normal
                e.printStackTrace()
            }

            val cobroId = tokenStore.getCobroId()
            // A zero or negative cobro id means there is no detail to fetch, so the sync ends as a
            // success without syncing clients.
            if (cobroId <= 0) {
                return@withContext Result.success(Unit)
            }

            val detalleResponse = ApiService.api.getCobroDetalle(sid, cobroId)
            val detalleBody = detalleResponse.body()

            if (!detalleResponse.isSuccessful || detalleBody == null || !detalleBody.success) {
                return@withContext Result.failure(handleError(detalleResponse))
            }

            apiDetailsFlow.value = detalleBody.data

            detalleBody.data?.let { data ->
                data.caja_actual?.let { cajaStr ->
                    val parsed = parseMoneyGlobal(cajaStr)
                    val currentCache = tokenStore.getLastCaja()
                    val currentLiquidada = tokenStore.ultimaLiquidadaFlow.first()
                    val apiLiquidada = data.ultima_liquidada

                    // A server value of zero cannot wipe a cached amount unless the liquidation
                    // changed: with cache 150.0, parsed 0.0 and the same ultima_liquidada, 150.0
                    // is kept.
                    if (parsed != 0.0 || currentCache == 0.0 || (apiLiquidada != null && apiLiquidada != currentLiquidada)) {
                        tokenStore.saveLastCaja(parsed)
                    }
                }
                data.moneda_simbolo?.let { symbol ->
                    tokenStore.saveCurrencySymbol(symbol)
                }
            }

            syncClients_IoAF18A()
            Result.success(Unit)

        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Health check con reintentos usando backoff exponential
     * Intenta 3 veces: 300ms, 900ms, 2700ms
     */
    private suspend fun performHealthCheckWithRetry() {
        var delayMs = 300L
        // Gives up silently after three failed attempts; a delay follows every failed attempt,
        // including the last.
        repeat(3) {
            try {
                val response = ApiService.api.checkHealth()
                if (response.isSuccessful) {
                    return
                }
            } catch (e: Exception) {
                // Fallo, reintentar
            }
            delay(delayMs)
            // Triples the wait, so it goes 300, 900, 2700 ms.
            delayMs *= 3
        }
    }

}
