/*
 * Builds a client's accounts summary from the local Room database, in the same response shape the
 * remote API uses. It runs in a fixed order: load the client, filter and de-duplicate its loans,
 * classify each loan, then delete voided loans from Room. Pending ADD_LOAN transactions decide
 * which local-only loans still appear.
 */
package com.lorsario.cobrosnative1.data

import android.util.Log
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
import com.google.gson.Gson

class ClientsRepository(private val context: android.content.Context) {
    private val gson = Gson()
    private val database = AppDatabase.getDatabase(context)

    // Builds the accounts summary of a client from the local Room data only.
    suspend fun getLocalClientAccounts(clienteId: Int): com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse? {
        android.util.Log.d("ClientsRepository", "getLocalClientAccounts: requesting $clienteId")
        // A missing client returns null before any loan query runs.
        val client = database.clientDao().getClientById(clienteId) ?: return null
        android.util.Log.d("ClientsRepository", "getLocalClientAccounts: client found id=${client.id}, name=${client.nombre}")

        val allLoans = database.loanDao().getLoansByClientId(clienteId)
        android.util.Log.d("ClientsRepository", "getLocalClientAccounts: loans found count=${allLoans.size}")
        if (allLoans.isNotEmpty()) {
            android.util.Log.d("ClientsRepository", "getLocalClientAccounts: sample loan client_id=${allLoans[0].cliente_id}")
        }
            // Keep local-only loans (ID <= 0) only while an active ADD_LOAN transaction still backs them.
            val filteredLoans = try {
                // If reading or parsing any pending payload throws, the catch falls back to the
                // full unfiltered loan list.
                val pendings = database.pendingTransactionDao().getActivePendingTransactions()
                val gson = Gson()
                // Each pending ADD_LOAN payload becomes a (cliente_id, codigo_prestamo) pair. Gson
                // parses JSON numbers in an untyped map as Double, so the id is read through
                // Number before toInt.
                val allowed = pendings.filter { it.type == "ADD_LOAN" }.map { pt ->
                    val mapType = object : com.google.gson.reflect.TypeToken<Map<String, Any>>(){}.type
                    val map = gson.fromJson<Map<String, Any>>(pt.payload, mapType)
                    val payloadClienteId = (map["cliente_id"] as? Number)?.toInt()
                    val code = map["codigo_prestamo"] as? String
                    payloadClienteId to code
                }.toSet()

                allLoans.filter { loan ->
                    // Only filter ghosts (ID <= 0). If a real loan (ID > 0) exists in DB, show it.
                    if (loan.id <= 0) {
                        allowed.contains(loan.cliente_id to loan.codigo_prestamo)
                    } else {
                        true
                    }
                }
            } catch (e: Exception) { allLoans }

            // Group by code to ensure uniqueness and prefer real records (ID > 0) over pending ones (ID 0)
            val groupedLoans = filteredLoans.groupBy { it.codigo_prestamo ?: "ID:${it.id}" }
            // With loans {id 0, code "A"} and {id 12, code "A"}, only id 12 is kept. A loan
            // without a code groups under "ID:<id>", so it is never merged with another.
            val uniqueLoans = groupedLoans.map { (_, list) ->
                list.find { it.id > 0 } ?: list.first()
            }

            val activos = mutableListOf<PrestamoResumenDto>()
            val inactivos = mutableListOf<PrestamoResumenDto>()
            val idsToNuke = mutableListOf<Int>()

            uniqueLoans.forEach { loan ->
                val deudaValue = loan.deuda?.replace(",", "")?.replace("$", "")?.replace(" ", "")?.toDoubleOrNull() ?: 0.0
                val rawEstado = loan.estado?.lowercase() ?: "activo"
                
                // Correct estado and collect voided loans for deletion
                val estado = when {
                    // Voided loans are left out of both lists. Their ids are only collected here,
                    // and deletion waits until the loop ends.
                    rawEstado == "anulado" || rawEstado == "eliminado" -> {
                        idsToNuke.add(loan.id)
                        return@forEach 
                    }
                    // Cancelled loans are hidden from the response but stay in Room.
                    rawEstado == "cancelado" -> return@forEach
                    // For example, an "activo" loan with deuda "0.00" is treated as "pagado".
                    rawEstado == "finalizado" || (rawEstado == "activo" && deudaValue <= 0.01) -> "pagado"
                    else -> rawEstado
                }
                
                // Only an "activo" loan with debt above one cent is active. Any other estado lands
                // in the inactive list labelled "Pagado".
                val esActivo = (estado == "activo" && deudaValue > 0.01)
                val resumen = com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto(
                    id = loan.id,
                    codigo_prestamo = loan.codigo_prestamo,
                    fecha_prestamo = loan.fecha_prestamo ?: "",
                    monto = loan.monto,
                    deudaRestante = loan.deuda,
                    estado = if (esActivo) "Activo" else "Pagado"
                )

                if (esActivo) activos.add(resumen) else inactivos.add(resumen)
            }
            
            // Cleanup: Physically delete anulado/eliminado loans from Room
            if (idsToNuke.isNotEmpty()) {
                try {
                    // A failed delete is swallowed, and the response is still built and returned.
                    database.loanDao().deleteLoansByIds(idsToNuke)
                } catch (e: Exception) { /* Silent fail */ }
            }

            // Fallback for MontoMaximo
            val normalizedMontoMaximo = client.cupo ?: 0.0
            // A null or non-positive cupo gives 300.0.
            val finalMontoMaximo = if (normalizedMontoMaximo > 0) normalizedMontoMaximo else 300.0
            // Trimming removes the joining space when a part is missing, so nombre "Ana" with no
            // apellido gives "Ana".
            val finalNombre = ((client.nombre ?: "") + " " + (client.apellido ?: "")).trim()
            val response = com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse(
                success = true,
                cliente = finalNombre,
                montoMaximo = finalMontoMaximo,
                prestamosActivos = activos,
                prestamosInactivos = inactivos,
                null
            )
            return response
    }

}
