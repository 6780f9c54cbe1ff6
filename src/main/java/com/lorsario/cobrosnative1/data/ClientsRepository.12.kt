/*
 * Records payment of selected installments of a loan offline-first. confirmCuotas works out an
 * amount and loan code from the locally stored loan and applies the payment to local data first,
 * so the screens reflect it at once. It then queues a JSON payload as a pending transaction and
 * starts a background sync only when a session id is available. updateLocalLoanWithConfirmedCuotas
 * rewrites the loan's stored installment JSON, remaining debt and status, flags the client as paid
 * and adjusts the local summary.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Needs a Context to open the app database and a TokenStore to read the session id used for the
 * immediate sync attempt.
 */
class ClientsRepository(
        context: Context,
        private val tokenStore: TokenStore
) {
        /**
         * Shared by both methods for loans, clients and the pending-transaction queue.
         */
        private val database = AppDatabase.Companion.getDatabase(context)
        /**
         * Reads and writes the installment list kept as a JSON string in cuotas_list_json.
         */
        private val gson = Gson()

        /**
         * Success only means the payment was applied locally and queued, not that the server
         * accepted it.
         */
        suspend fun confirmCuotas(
                prestamoId: Int,
                cuotasIds: List<Int>,
                lat: Double?,
                lng: Double?
        ): Result<String> {
                return try {
                        // An empty selection fails before any local write or queue insert happens.
                        if (cuotasIds.isEmpty()) {
                                return Result.failure(IllegalArgumentException("No hay cuotas seleccionadas"))
                        }

                        // Get amount to register (sum of selected cuotas, capped at the debt) + get loan code
                        var amountToRegister: Double? = null
                        var codigoPrestamo: String? = null
                        val localLoan = getLocalLoanDetail(prestamoId)
                        if (localLoan != null) {
                                // Money is stored as text with comma group separators, so
                                // "1,250.50" becomes 1250.5; missing or unparseable text counts as
                                // 0.0.
                                val valorCuota = localLoan.valor_cuota?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                                val deuda = localLoan.deuda?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                                // Example: 3 installments of 50.0 give 150.0, and a debt of 120.0
                                // caps that at 120.0.
                                amountToRegister = cuotasIds.size * valorCuota
                                // A zero or unparseable debt leaves the uncapped product.
                                if (deuda > 0) {
                                        amountToRegister = minOf(amountToRegister, deuda)
                                }
                                codigoPrestamo = localLoan.codigo_prestamo
                        }

                        // 1. Update local loan and summary (Optimistic UI)
                        updateLocalLoanWithConfirmedCuotas(prestamoId, cuotasIds)

                        // 2. Persist payload as PENDING transaction
                        val cuotasArray = cuotasIds.joinToString(",") { it.toString() }
                        // Stays null when no local loan was found, which leaves monto_total out of
                        // the payload.
                        val amountFormated = amountToRegister?.let {
                                String.format(java.util.Locale.US, "%.2f", it)
                        }
                        
                        // Build the JSON payload
                        val payloadBuilder = StringBuilder()
                        // Missing coordinates are sent as 0.0, e.g.
                        // {"prestamo_id":7,"cuotas_ids":[3,4],"lat":0.0,"lng":0.0 before the
                        // optional fields and the closing brace.
                        payloadBuilder.append("""{"prestamo_id":$prestamoId,"cuotas_ids":[$cuotasArray],"lat":${lat ?: 0.0},"lng":${lng ?: 0.0}""")
                        if (amountFormated != null) {
                                payloadBuilder.append(""","monto_total":$amountFormated""")
                        }
                        if (!codigoPrestamo.isNullOrBlank()) {
                                // Backslashes are escaped before quotes so the backslashes added
                                // for quotes are not doubled.
                                payloadBuilder.append(""","codigo_prestamo":"${codigoPrestamo.replace("\\", "\\\\").replace("\"", "\\\"")}"""")
                        }
                        payloadBuilder.append("}")
                        val payload = payloadBuilder.toString()

                        // Queued under type "PAY_QUOTAS" so a later sync can replay it if the
                        // immediate push fails.
                        database.pendingTransactionDao()
                                .insert(
                                        com.lorsario.cobrosnative1.data.local.entity
                                                .PendingTransactionEntity(
                                                        type = "PAY_QUOTAS",
                                                        payloadJson = payload
                                                )
                                )

                        // 3. Try to push immediately in the background without waiting;
                        // a failure here does not affect the returned result.
                        try {
                                // Without a session id the transaction simply stays queued.
                                val sid = tokenStore.getSid()
                                if (sid != null) {
                                        // Launched and not awaited, so sync errors never change
                                        // this method's result.
                                        GlobalScope.launch(Dispatchers.IO) {
                                                confirmCuotasSync(sid)
                                        }
                                }
                        } catch (e: Exception) {
                                e.printStackTrace()
                        }

                        Result.success("Cuotas confirmadas (Sincronizando...)")
                } catch (e: Exception) {
                        e.printStackTrace()
                        Result.failure(e)
                }
        }

        /**
         * Errors are caught and only printed, so confirmCuotas goes on to queue the payload even
         * if this step fails.
         */
        private suspend fun updateLocalLoanWithConfirmedCuotas(
                prestamoId: Int,
                cuotasIds: List<Int>
        ) {
                try {
                        val loanDao = database.loanDao()
                        // A loan missing from the local table means nothing local is changed.
                        val loan = loanDao.getLoanById(prestamoId) ?: return
                        val valorCuota = parseMoneyGlobal(loan.valor_cuota)
                        // A TypeToken keeps the generic element type so Gson builds CuotaDto
                        // objects rather than maps.
                        val type = object : TypeToken<List<CuotaDto>>() {}.type
                        // Null JSON yields an empty list, so no installment is marked and the debt
                        // stays the same.
                        val cuotasListRaw: List<CuotaDto> =
                                gson.fromJson<List<CuotaDto>?>(loan.cuotas_list_json, type)
                                        ?: emptyList()

                        // Get fecha de pago (current date)
                        val dateFormat =
                                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                        // Uses the device clock and default locale.
                        val fechaPago = dateFormat.format(java.util.Date())

                        // Track amount to subtract from deuda
                        var totalPagado = 0.0

                        // Update cuotas estado, pago_valor, fecha_pago and recalculate totals
                        val updatedCuotas =
                                cuotasListRaw.map { cuota ->
                                        if (cuotasIds.contains(cuota.id) && cuota.estado != "pagado") {
                                                // Installments already "pagado" are skipped, so a
                                                // repeated selection is not counted twice; each
                                                // newly paid one adds the full installment value.
                                                totalPagado += valorCuota
                                                cuota.copy(
                                                        estado = "pagado",
                                                        pago_valor = String.format(Locale.US, "%.2f", valorCuota),
                                                        fecha_pago = fechaPago,
                                                )
                                        } else {
                                                cuota
                                        }
                                }

                        // Recalculate deuda
                        val deudaActual = parseMoneyGlobal(loan.deuda)
                        // Clamped at zero. Example: debt 120.0 minus two installments of 50.0
                        // leaves 20.00, so the status stays "activo" because only less than 0.1
                        // counts as paid.
                        val nuevaDeuda = maxOf(0.0, deudaActual - totalPagado)
                        val deudaStr = String.format(Locale.US, "%.2f", nuevaDeuda)

                        // Determine new status
                        val nuevoEstado = if (nuevaDeuda < 0.1) "pagado" else "activo"

                        // Update loan
                        val updatedLoan =
                                loan.copy(
                                        deuda = deudaStr,
                                        cuotas_list_json = gson.toJson(updatedCuotas),
                                        estado = nuevoEstado
                                )
                        // The copied loan keeps its id and is written back through insert.
                        database.loanDao().insert(updatedLoan)
                        
                // Markar cliente como pagado si aplica
                if (loan.cedula != null) {
                    // Runs whenever the loan has a cedula, even if some debt remains.
                    database.clientDao().updateClientPaidStatus(loan.cedula, true)
                }

                // Update local summary with the amount paid
                updateLocalSummary(totalPagado)
                } catch (e: Exception) {
                        e.printStackTrace()
                }
        }
}
