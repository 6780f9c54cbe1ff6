/*
 * Updates a locally stored loan after a payment, fetches a client's credit limit from the remote
 * API, and builds random client and loan codes. The payment routine reads the loan row, decodes
 * its quota and payment-history JSON with Gson, and settles whole quotas oldest first. It writes
 * the loan back and then flags the client as paid. The limit lookup needs a session id from
 * TokenStore before calling ApiService, and turns every outcome into a Result.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.GetCupoResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ClientsRepository(
    private val tokenStore: TokenStore,
    private val database: AppDatabase,
    private val gson: Gson
) {

    /**
     * Example with valor_cuota 100 and a payment of 250 against three unpaid quotas: two quotas
     * are marked paid (250 to 150 to 50), the third is left alone, deuda drops by 250, and the
     * leftover 50 becomes a new abono.
     */
    private suspend fun updateLocalLoanWithAbono(prestamoId: Int, payment: Double) {
        try {
            // If no loan has this id, nothing is changed.
            val loan = database.loanDao().getLoanById(prestamoId) ?: return

            val valorCuotaLoan = parseMoneyGlobal(loan.valor_cuota)
            var restante = payment
            var newDeuda = parseMoneyGlobal(loan.deuda)
            val oldAbonos = parseMoneyGlobal(loan.abonos)

            // 1. Mark quotas as pagado and reduce remaining balance
            val quotasList = gson.fromJson<MutableList<CuotaDto>>(
                loan.cuotas_list_json,
                object : TypeToken<MutableList<CuotaDto>>() {}.type
            ) ?: mutableListOf()

            val timestamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).format(java.util.Date())

            if (valorCuotaLoan > 0 && restante > 0) {
                // Find the oldest unpaid quotas and mark them as pagado consecutively
                val unpaidIndices = quotasList.withIndex()
                    .filter { it.value.estado != "pagado" }
                    .map { it.index }

                for (idx in unpaidIndices) {
                    // The 0.01 tolerance lets a payment of 99.995 cover a 100 quota; the slightly
                    // negative remainder this leaves is clamped at zero further down.
                    if (restante >= valorCuotaLoan - 0.01) {
                        val c = quotasList[idx]
                        if (c.estado != "pagado") {
                            // Each covered quota is recorded as paid in the full quota value, not
                            // in the amount actually received.
                            val updatedC = c.copy(estado = "pagado", fecha_pago = timestamp, monto_pagado = String.format(java.util.Locale.US, "%.2f", valorCuotaLoan))
                            quotasList[idx] = updatedC
                            restante -= valorCuotaLoan
                        }
                    } else {
                        break
                    }
                }
            }

            // The debt is reduced by the full payment, not only by the quotas covered
            newDeuda = newDeuda - payment

            if (restante < 0) restante = 0.0
            if (newDeuda < 0) newDeuda = 0.0

            // 2. Append to abonos history JSON
            val abonosList: MutableList<AbonoDto> = try {
                gson.fromJson<MutableList<AbonoDto>>(
                    loan.abonos_list_json,
                    object : TypeToken<MutableList<AbonoDto>>() {}.type
                )
            } catch (e: Exception) {
                mutableListOf()
            } ?: mutableListOf()

            // Only a leftover of more than one cent is logged, and it is put at index 0 so the
            // newest entry comes first.
            if (restante > 0.01) {
                abonosList.add(0, AbonoDto(0, String.format(java.util.Locale.US, "%.2f", restante), timestamp))
            }

            val newAbonos = oldAbonos + restante

            val updatedLoan = loan.copy(
                deuda = String.format(java.util.Locale.US, "%.2f", newDeuda),
                abonos = String.format(java.util.Locale.US, "%.2f", newAbonos),
                cuotas_list_json = gson.toJson(quotasList.toList()),
                abonos_list_json = gson.toJson(abonosList),
                estado = if (newDeuda < 0.1) "pagado" else "activo"
            )

            database.loanDao().insert(updatedLoan)

            // 3. Mark client paid to true locally
            loan.cedula?.let {
                database.clientDao().updateClientPaidStatus(it, true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Succeeds only on an HTTP success whose body has status "ok". Otherwise it fails with the
     * server's error text, a fixed message, or the HTTP code, and thrown exceptions are wrapped in
     * the Result.
     */
    suspend fun getClientCupo(clienteId: Int, cobroId: Int): Result<GetCupoResponse> {
        return try {
            val sid = tokenStore.getSid()
                ?: return Result.failure(IllegalStateException("No hay sesión activa"))
            
            val response = ApiService.api.getClientCupo(sid, clienteId)
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.status == "ok") {
                    return Result.success(body)
                } else {
                    return Result.failure(IllegalStateException(body?.error ?: "Error al obtener cupo"))
                }
            } else {
                return Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Genera un código único tipo CABC123 para cliente
    private fun generateUniqueClientCode(): String {
        // Gives "C" followed by the first six uppercase hex characters of a random UUID.
        val uuid = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 6).uppercase()
        return "C$uuid"
    }

    // Genera un código único para préstamo
    private fun generateUniqueLoanCode(clientCode: String?): String {
        val uuid = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 4).uppercase()
        // With a client code such as CABC123 the result looks like CABC123-LXXXX. Without one it
        // is "L" plus eight characters taken from a new UUID.
        return if (!clientCode.isNullOrEmpty()) {
            "$clientCode-L$uuid"
        } else {
            "L" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 8).uppercase()
        }
    }
}
