/*
 * Replays a local queue of offline operations against the remote API and reconciles local loan
 * rows with the results. The single entry point reads active pending transactions from the
 * database and decodes each JSON payload into a map with Gson. It then dispatches on the
 * transaction type to the matching ApiService call. Each outcome is written back to the queue
 * table: accepted or permanently rejected entries are deleted, while failed ones are rewritten
 * with a retry count, error text and attempt time. Server loan ids and "not found" replies also
 * reach the loan table through inserts and soft deletes.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.SaveResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no mutable state of its own. Every call reads and writes through the injected database and
 * the token store instance, so results depend on what those hold at call time.
 */
class ClientsRepository(
    private val database: AppDatabase
) {
    private val gson = Gson()
    /**
     * Supplies the session id whenever the caller passes none.
     */
    private val tokenStore = TokenStore.getInstance()

    // Pushes queued offline transactions to the server. Entries that succeed are removed,
    // the others keep their retry count and last error for the next run.
    suspend fun syncPendingTransactions(sidParam: String? = null) {
        // All database and network work runs on the IO dispatcher, and the function suspends until
        // the whole queue pass is done.
        withContext(Dispatchers.IO) {
            // Runs before the session id is resolved, so it happens even on calls that then return
            // early for lack of a sid.
            performHealthCheckWithRetry()
            // An explicit argument wins over the stored sid. If both are null, the pass ends here
            // without touching the queue.
            val sid = sidParam ?: tokenStore.getSid() ?: return@withContext
            // Error texts that a retry can never fix
            val permanentErrorSignatures = setOf(
                "ya estaban pagados",
                "prestamo no encontrado",
                "préstamo no encontrado",
                "datos invalidos",
                "datos inválidos",
                "datos incompletos"
            )
            // Builds the text stored as error_message and matched against the permanent list: the
            // body's error field first, then msg, then the HTTP status message. For non-2xx
            // responses Retrofit leaves body() null, so those always fall through to
            // response.message().
            fun getEffectiveError(response: Response<SaveResponse>): String {
                return response.body()?.error
                    ?: response.body()?.msg
                    ?: response.message()
            }
            // Case-insensitive substring test against the permanent signatures. A null error
            // becomes an empty string and never matches, so an entry that failed without a message
            // is never treated as permanent.
            fun isIgnorableError(error: String?): Boolean {
                val lower = error?.lowercase() ?: ""
                return permanentErrorSignatures.any { lower.contains(it) }
            }
            // Entries are handled one at a time in the order the DAO returns them. A failure on
            // one never stops the loop, because each iteration is wrapped in its own try.
            val transactions = database.pendingTransactionDao().getActivePendingTransactions()
            for (tx in transactions) {
                // At or past 50 attempts no request is sent; the stored error alone decides
                // whether the row is removed or left untouched. Left rows are skipped again on
                // every later pass, so for example a row at 50 whose error_message is null stays
                // queued indefinitely.
                if (tx.retry_count >= 50) {
                    // Entries that failed for good are dropped from the queue
                    if (isIgnorableError(tx.error_message)) {
                        // A loan the server doesn't know is also soft-deleted locally
                        if (tx.error_message?.lowercase()?.contains("prestamo no encontrado") == true || 
                            tx.error_message?.lowercase()?.contains("préstamo no encontrado") == true) {
                            // A failure to parse the payload or to soft-delete is swallowed, and
                            // the row is still deleted below.
                            try {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val payloadMap: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                // A missing or non-numeric prestamo_id gives null and skips the
                                // soft delete.
                                val pId = (payloadMap["prestamo_id"] as? Number)?.toInt()
                                if (pId != null) {
                                    // Marks the loan deleted with the current time in
                                    // milliseconds.
                                    database.loanDao().softDelete(pId, System.currentTimeMillis())
                                }
                            } catch (e: Exception) {}
                        }
                        database.pendingTransactionDao().deleteById(tx.id)
                        continue
                    }
                    // Any other error: leave the entry as it is
                    continue
                }
                // Also guards the queue writes at the end of the iteration, so a failing delete or
                // update only loses the bookkeeping for this one entry.
                try {
                    // Per-entry outcome: success decides between delete and update, errorMessage
                    // is what gets stored, and persistRetryCount keeps the retry count unchanged
                    // when set.
                    var success = false
                    var errorMessage: String? = null
                    var persistRetryCount = false
                    try {
                        // A type not listed here matches no branch. Success then stays false with
                        // a null error, and the entry's retry count grows by one each pass until
                        // it reaches 50.
                        when (tx.type) {
                            "ADD_LOAN" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                // Missing numeric fields default to 0 so that the guard below can
                                // use clienteId and valor to tell a usable payload from an
                                // unusable one.
                                val clienteId = (map["cliente_id"] as? Number)?.toInt() ?: 0
                                val cobroId = (map["cobro_id"] as? Number)?.toInt() ?: 0
                                val valor = (map["valor"] as? Number)?.toDouble() ?: 0.0
                                val interes = (map["interes"] as? Number)?.toDouble() ?: 0.0
                                val cuotas = (map["cuotas"] as? Number)?.toInt() ?: 0
                                val detalle = map["detalle"] as? String ?: ""
                                val fechaInicio = map["fecha_inicio"] as? String
                                val codigo = map["codigo_prestamo"] as? String
                                // Both must be positive. For example, valor 0.0 or a missing
                                // cliente_id skips the request and marks the entry done, so it is
                                // deleted without reaching the server.
                                if (clienteId > 0 && valor > 0) {
                                    val response = ApiService.api.addLoan(
                                        sid = sid,
                                        clientId = clienteId,
                                        cobroId = cobroId,
                                        monto = valor,
                                        interes = interes,
                                        cuotas = cuotas,
                                        detalle = detalle,
                                        fechaInicio = fechaInicio,
                                        codigoTemporal = codigo
                                    )
                                    // Only HTTP success together with status "ok" counts. Any
                                    // other body, even on a 2xx, is a failed attempt whose error
                                    // comes from getEffectiveError.
                                    if (response.isSuccessful && response.body()?.status == "ok") {
                                        success = true
                                        // Local bookkeeping after an accepted upload is
                                        // best-effort: any exception here is printed and success
                                        // stays true, so the queue row is removed even if the loan
                                        // row was not written.
                                        try {
                                            val serverId = response.body()?.id ?: 0
                                            if (!codigo.isNullOrEmpty()) {
                                                // Server accepted an ADD_LOAN tied to this temp code: remove the temporary local loan.
                                                try {
                                                    database.loanDao().deleteTemporaryByCode(codigo)
                                                } catch (e: Exception) {
                                                }
                                            }
                                            val client = database.clientDao().getClientById(clienteId)
                                            // Today's date in yyyy-MM-dd form, used only when the
                                            // payload has no fecha_inicio.
                                            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                                            val fecha = fechaInicio ?: today
                                            // Without a server id, reuse the local loan's id or derive one from the clock
                                            val loanId = if (serverId != 0) {
                                                serverId
                                            } else {
                                                database.loanDao().getLoanByCode(codigo ?: "")?.id
                                                    ?: (System.currentTimeMillis() / 1000L).toInt()
                                            }
                                            // Joins the name parts and trims, so a client with
                                            // only nombre has no trailing space. An unknown client
                                            // id yields the fixed label "Cliente".
                                            val clientName = if (client != null) {
                                                "${client.nombre ?: ""} ${client.apellido ?: ""}".trim()
                                            } else {
                                                "Cliente"
                                            }
                                            // Builds a fresh active loan from the payload alone.
                                            // valor and interes are stored as their Double text
                                            // (1500 becomes "1500.0"), payments and fines start at
                                            // "0", and schedule, balance and location fields are
                                            // left null.
                                            val loan = LoanEntity(
                                                id = loanId,
                                                cliente_id = clienteId,
                                                cobro_id = cobroId,
                                                codigo_prestamo = codigo,
                                                cedula = client?.cedula,
                                                nombre = clientName,
                                                negocio = client?.negocio,
                                                telefono = client?.telefono,
                                                direccion = client?.direccion,
                                                fecha_inicio = fecha,
                                                fecha_fin = null,
                                                valor = valor.toString(),
                                                cuotas = cuotas,
                                                interes = interes.toString(),
                                                valor_cuota = null,
                                                total_pagado = "0",
                                                saldo = null,
                                                cuotas_pagadas = 0,
                                                ultimo_pago = null,
                                                proximo_pago = null,
                                                dias_mora = null,
                                                lat = null,
                                                lng = null,
                                                multas = "0",
                                                estado = "activo"
                                            )
                                            database.loanDao().insert(loan)
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    } else {
                                        // A rejected addLoan keeps the entry for retry and records
                                        // the server's reason.
                                        errorMessage = getEffectiveError(response)
                                    }
                                } else {
                                    success = true // drop invalid dead row rather than poison queue
                                }
                            }
                            "ADD_EXPENSE" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                // These fields use hard casts, so a missing or mistyped one
                                // throws. The catch below records that as an ordinary failed
                                // attempt, and the retry count grows.
                                val desc = map["description"] as String
                                val amt = (map["amount"] as Number).toDouble()
                                val cId = (map["cobro_id"] as Number).toInt()
                                val imgPath = map["image_path"] as String
                                val file = File(imgPath)
                                // The receipt image must still be on disk. When it is gone, no
                                // request is made and the entry fails with a "File not found"
                                // message, which matches no permanent signature.
                                if (file.exists()) {
                                    // Sent as multipart: the sid, amount, description and cobro id
                                    // go as text/plain parts, and the image goes as the
                                    // "comprobante" file part.
                                    val response = ApiService.api.addExpense(
                                        sid.toRequestBody("text/plain".toMediaTypeOrNull()),
                                        amt.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                                        desc.toRequestBody("text/plain".toMediaTypeOrNull()),
                                        cId.toString().toRequestBody("text/plain".toMediaTypeOrNull()),
                                        MultipartBody.Part.createFormData("comprobante", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
                                    )
                                    val body = response.body()
                                    // This endpoint reports success through either a success flag
                                    // or status "success"; "ok" is not accepted here.
                                    success = response.isSuccessful && (body?.success == true || body?.status == "success")
                                    errorMessage = if (success) null else getEffectiveError(response)
                                    if (success) {
                                        try {
                                            // The image is deleted only after an accepted upload,
                                            // so a failed attempt keeps it for the next pass.
                                            file.delete()
                                        } catch (e: Exception) {
                                            // Ignorar si no se puede eliminar
                                        }
                                    }
                                } else {
                                    errorMessage = "File not found: ${imgPath}"
                                }
                            }
                            "PAY_QUOTAS" -> {
                                // Parsed as a mutable map because prestamo_id may be replaced
                                // before the payload is serialized again and sent whole.
                                val mapType = object : TypeToken<MutableMap<String, Any>>() {}.type
                                val payloadMap: MutableMap<String, Any> = gson.fromJson(tx.payload, mapType)
                                val codTemp = payloadMap["codigo_prestamo"] as? String
                                val payPrestamoId = (payloadMap["prestamo_id"] as? Number)?.toInt()
                                if (codTemp != null) {
                                    // Point the payment at the id of the loan stored under this code
                                    try {
                                        val prestamo = database.loanDao().getLoanByCode(codTemp)
                                        // For example, a payload with codigo_prestamo "T1" and
                                        // prestamo_id 12, whose stored loan under "T1" now has id
                                        // 845, is sent with prestamo_id 845. A lookup that fails,
                                        // or finds no loan with a positive id, leaves the payload
                                        // unchanged.
                                        if (prestamo != null && prestamo.id > 0 && payPrestamoId != prestamo.id) {
                                            payloadMap["prestamo_id"] = prestamo.id
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                // The whole payload goes as one JSON string, including any fields
                                // this code never reads.
                                val response = ApiService.api.payQuotas(sid, gson.toJson(payloadMap))
                                val body = response.body()
                                success = response.isSuccessful && body?.status == "ok"
                                if (!success) {
                                    errorMessage = getEffectiveError(response)
                                    // Matching is done on the lowercased, trimmed error and
                                    // accepts both the accented and unaccented spellings.
                                    val lowerError = errorMessage?.lowercase()?.trim()
                                    val alreadyPaid = lowerError?.contains("ya estaban pagados") == true
                                    val loanNotFound = lowerError?.contains("prestamo no encontrado") == true ||
                                        lowerError?.contains("préstamo no encontrado") == true
                                    // Invalid data is given up on only after three prior failures.
                                    // At retry_count 2 the entry is retried and bumped to 3, and
                                    // on the next pass the same reply deletes it. "datos
                                    // incompletos" is not checked here, so it leads to deletion
                                    // only through the 50-attempt path.
                                    val invalidData = (lowerError?.contains("datos invalidos") == true ||
                                        lowerError?.contains("datos inválidos") == true) && tx.retry_count >= 3
                                    if (alreadyPaid || loanNotFound || invalidData) {
                                        // Retrying cannot fix these: count them as done
                                        success = true
                                        errorMessage = null
                                        if (loanNotFound) {
                                            try {
                                                // Reads prestamo_id from the stored payload rather
                                                // than from the rewritten map, so the soft delete
                                                // targets the id that was queued, not one
                                                // substituted from the code lookup.
                                                val idMapType = object : TypeToken<Map<String, Any>>() {}.type
                                                val idMap: Map<String, Any> = gson.fromJson(tx.payload, idMapType)
                                                val pId = (idMap["prestamo_id"] as? Number)?.toInt()
                                                if (pId != null) {
                                                    database.loanDao().softDelete(pId, System.currentTimeMillis())
                                                }
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                }
                            }
                            "RECORD_VISIT" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                // cliente_id and motivo are hard-cast and required. comentario and
                                // the coordinates may be absent and are passed on as null.
                                val clientId = (map["cliente_id"] as Number).toInt()
                                val motivo = map["motivo"] as String
                                val comentario = map["comentario"] as? String
                                val lat = (map["lat"] as? Number)?.toDouble()
                                val lng = (map["lng"] as? Number)?.toDouble()
                                val response = ApiService.api.recordVisit(sid, clientId, motivo, comentario, lat, lng)
                                val body = response.body()
                                // Like ADD_EXPENSE, this accepts a success flag or status
                                // "success", but not "ok".
                                success = response.isSuccessful && (body?.success == true || body?.status == "success")
                                errorMessage = if (success) null else getEffectiveError(response)
                            }
                            "ADD_CLIENT" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                val cId = (map["cobro_id"] as? Number)?.toInt() ?: 0
                                val name = map["nombre"] as? String ?: ""
                                // A positive cobro_id and a non-blank nombre are required;
                                // otherwise the entry is deleted without a request.
                                if (cId > 0 && name.isNotBlank()) {
                                    val response = ApiService.api.addClient(
                                        sid = sid,
                                        cobroId = cId,
                                        nombre = name,
                                        apellido = map["apellido"] as? String,
                                        cedula = map["cedula"] as? String,
                                        negocio = map["negocio"] as? String,
                                        telefono = map["telefono"] as? String,
                                        direccion = map["direccion"] as? String,
                                        nombreFiador = map["nombre_fiador"] as? String,
                                        telefonoFiador = map["telefono_fiador"] as? String,
                                        lat = (map["lat"] as? Number)?.toDouble(),
                                        lng = (map["lng"] as? Number)?.toDouble(),
                                        codigoUnico = map["codigo_unico"] as? String
                                    )
                                    val body = response.body()
                                    // Accepts either "ok" or "success" as the body status.
                                    success = response.isSuccessful && (body?.status == "ok" || body?.status == "success")
                                    errorMessage = if (success) null else getEffectiveError(response)
                                } else {
                                    success = true // drop invalid row
                                }
                            }
                            "ADD_MULTA" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                // prestamo_id, monto and detalle are hard-cast. A payload missing
                                // any of them fails on every pass, and because its error matches
                                // no permanent signature, it stays queued once it reaches the cap.
                                val pId = (map["prestamo_id"] as Number).toInt()
                                val monto = (map["monto"] as Number).toDouble()
                                val motivo = map["detalle"] as String
                                val response = ApiService.api.addMulta(sid, pId, monto, motivo)
                                val body = response.body()
                                success = response.isSuccessful && (body?.status == "ok" || body?.status == "success")
                                errorMessage = if (success) null else getEffectiveError(response)
                            }
                            "ADD_ABONO" -> {
                                // Applies the same id-by-code rewrite as PAY_QUOTAS, but with no
                                // retry threshold. Only not-found and already-processed replies
                                // end the entry early.
                                val mapType = object : TypeToken<MutableMap<String, Any>>() {}.type
                                val abonoPayload: MutableMap<String, Any> = gson.fromJson(tx.payload, mapType)
                                val codigo = abonoPayload["codigo_prestamo"] as? String
                                if (codigo != null) {
                                    try {
                                        val loan = database.loanDao().getLoanByCode(codigo)
                                        if (loan != null && loan.id > 0) {
                                            val pid = (abonoPayload["prestamo_id"] as? Number)?.toInt()
                                            if (pid != loan.id) abonoPayload["prestamo_id"] = loan.id
                                        }
                                    } catch (e: Exception) {
                                    }
                                }
                                val response = ApiService.api.addAbono(sid, gson.toJson(abonoPayload))
                                val body = response.body()
                                success = response.isSuccessful && (body?.status == "ok" || body?.status == "success")
                                if (!success) {
                                    errorMessage = getEffectiveError(response)
                                    val lowerError = errorMessage?.lowercase()?.trim()
                                    val loanNotFound = lowerError?.contains("prestamo no encontrado") == true ||
                                        lowerError?.contains("préstamo no encontrado") == true
                                    // Three phrasings count as already handled. Any other
                                    // rejection keeps the entry for retry.
                                    val alreadyProcessed = lowerError?.contains("ya procesada") == true ||
                                        lowerError?.contains("ya fue procesada") == true ||
                                        lowerError?.contains("ya estaban pagados") == true
                                    if (loanNotFound || alreadyProcessed) {
                                        // Retrying cannot fix these: count them as done
                                        success = true
                                        errorMessage = null
                                        if (loanNotFound) {
                                            try {
                                                // Unlike the PAY_QUOTAS branch, this reads from the
                                                // possibly rewritten map, so the soft delete targets
                                                // the id resolved from codigo_prestamo when one was
                                                // found.
                                                val pId = (abonoPayload["prestamo_id"] as? Number)?.toInt()
                                                if (pId != null) {
                                                    database.loanDao().softDelete(pId, System.currentTimeMillis())
                                                }
                                            } catch (e: Exception) {
                                            }
                                        }
                                    }
                                }
                            }
                            "UPDATE_CLIENT" -> {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                val map: Map<String, Any> = gson.fromJson(tx.payload, mapType)
                                val api = ApiService.api
                                // id and nombre are hard-cast, so their absence throws and becomes
                                // a counted failure. cobro_id may be null and is passed on as
                                // such.
                                val clientId = (map["id"] as Number).toInt()
                                val cId = (map["cobro_id"] as? Number)?.toInt()
                                val name = map["nombre"] as String
                                // The lat and lng casts to Double succeed for any numeric
                                // coordinate, since Gson yields Double for JSON numbers.
                                val response = api.updateClient(
                                    sid = sid,
                                    clientId = clientId,
                                    cobroId = cId,
                                    nombre = name,
                                    apellido = map["apellido"] as? String,
                                    cedula = map["cedula"] as? String,
                                    negocio = map["negocio"] as? String,
                                    telefono = map["telefono"] as? String,
                                    direccion = map["direccion"] as? String,
                                    nombreFiador = map["nombre_fiador"] as? String,
                                    telefonoFiador = map["telefono_fiador"] as? String,
                                    lat = map["lat"] as? Double,
                                    lng = map["lng"] as? Double
                                )
                                // Status "pending" is accepted as well as "ok". The error text is
                                // chosen in the same order as getEffectiveError.
                                success = response.isSuccessful && (response.body()?.status == "ok" || response.body()?.status == "pending")
                                errorMessage = if (success) null else response.body()?.error ?: response.body()?.msg ?: response.message()
                            }
                        }
                    } catch (e: Exception) {
                        // IO failures don't count against the retry limit
                        errorMessage = e.message
                        // For example, an entry at retry_count 7 that times out stays at 7, while
                        // a JSON parse or cast error moves it to 8.
                        persistRetryCount = e is IOException
                        success = false
                    }
                    // Every path that sets success, including the invalid-payload and
                    // permanent-error cases, ends in this delete.
                    if (success) {
                        database.pendingTransactionDao().deleteById(tx.id)
                    } else {
                        // For example, a server rejection at retry_count 49 writes 50. From the
                        // next pass on, the entry is only checked at the cap and never sent again.
                        val nextRetry = if (persistRetryCount) tx.retry_count else tx.retry_count + 1
                        // The copy keeps id, type and payload as stored, so a prestamo_id
                        // rewritten in memory above is not saved back.
                        database.pendingTransactionDao().update(
                            tx.copy(
                                retry_count = nextRetry,
                                error_message = errorMessage,
                                last_attempt = System.currentTimeMillis()
                            )
                        )
                    }
                } catch (e: Exception) {
                    // Errors from the final delete or update are printed, and the loop moves on to
                    // the next entry.
                    e.printStackTrace()
                }
            }
        }
    }
}
