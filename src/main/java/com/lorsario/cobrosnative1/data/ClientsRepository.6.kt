/*
 * Pulls changed clients and loans from the remote API and reconciles them into the local Room
 * database. It also stores the sync bookmarks (last timestamp and ETag), cash figures, currency
 * and route details in TokenStore. syncClients is the single entry point: it pushes pending local
 * transactions, sends a conditional request and, on a fresh body, applies deletions, upserts and
 * pruning first for clients and then for loans. When a first sync returns no loan list, it
 * requests each client's loans concurrently and prunes against what comes back. All of it runs on
 * Dispatchers.IO, and exceptions reaching the outer catch become Result.failure.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.toEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import java.io.IOException

/**
 * Holds one TokenStore, one database handle and one Gson for the repository's lifetime; the
 * private constructor keeps callers outside the class from building instances directly.
 */
class ClientsRepository private constructor(context: Context) {

    private val tokenStore = TokenStore(context)
    private val database = AppDatabase.build(context)
    private val gson = Gson()
    /**
     * Latest route detail; starts null and is written only when getCobroDetalle succeeds with
     * success = true, so a failed refresh leaves the previous value in place.
     */
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)

    // ─── Sync de clientes ─────────────────────────────────────────────

    /**
     * Sincroniza clientes y préstamos desde la API hacia Room.
     * 1. Envía las transacciones pendientes y llama syncData() con el sid, la última sincronización y el ETag.
     * 2. Aplica las bajas (deleted_at) e inserta/actualiza clientes y préstamos.
     * 3. En la primera sincronización (lastSync = 0) borra lo que ya no viene del servidor.
     * 4. Guarda el timestamp devuelto y refresca el detalle del cobro.
     */
    suspend fun syncClients(): Result<Unit> = withContext(Dispatchers.IO) {
        // Any exception from the token store, network or DAOs that is not caught by an inner try
        // ends here as Result.failure; the IOException branch and the general branch return the
        // same shape.
        return@withContext try {
            // Without a sid nothing is sent or written, so a logged-out state fails before the
            // pending queue is touched.
            val sid = tokenStore.getSid()
                ?: return@withContext Result.failure(IllegalStateException("No hay sesión activa"))

            // Sincronizar transacciones pendientes antes de los clientes
            syncPendingTransactions(sid)

            // since is the bookmark saved at the end of the last completed sync; 0 marks a first
            // sync and enables the pruning branches below.
            val since = tokenStore.getLastSync()
            val cachedETag = tokenStore.getETag()
            // Sending the cached ETag lets the server answer 304 when nothing changed since that
            // bookmark.
            val response = ApiService.api.syncData(sid, since, cachedETag)

            // A 304 returns success without touching Room, so lastSync and the ETag stay as they
            // were.
            if (response.code() == 304) {
                return@withContext Result.success(Unit)
            }

            // HTTP errors return before the ETag is saved, so a failed response never replaces the
            // cached tag.
            if (!response.isSuccessful) {
                return@withContext Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }

            // The ETag is stored before the body is checked, so a 200 with success = false still
            // updates the tag, even though no data is applied and lastSync does not move.
            response.headers()["ETag"]?.let { tokenStore.saveETag(it) }

            val body = response.body()
            // A missing body or success = false fails with the server's error text when one is
            // present.
            if (body == null || !body.success) {
                return@withContext Result.failure(IllegalStateException(body?.error ?: "Error al sincronizar clientes"))
            }

            // Guardar el monto de caja actual devuelto por el servidor
            body.caja_actual?.let { cajaStr ->
                val cajaNum = parseMoneyGlobal(cajaStr)
                // Worked case: the stored caja is 150.0, the server caja parses to 0.0 and
                // ultima_liquidada matches the stored flag, so none of the conditions holds and
                // 150.0 is kept. If ultima_liquidada differs, the 0.0 is saved.
                val localCaja = tokenStore.getLastCaja()
                // Read before saveUltimaLiquidada runs below, so the comparison uses the
                // previously stored flag, not the one in this response.
                val lastLiquidadaLocal = tokenStore.getUltimaLiquidadaFlow().first()
                val serverLiquidada = body.ultima_liquidada
                // BLINDAJE: Evitar "flashes" o parpadeos en '0.00' mientras se procesan sincronizaciones incrementales intermedias.
                // Solo actualizamos si: viene con monto distinto de 0, o es el primer dato inicial (localCaja es 0), o hubo un cambio de caja liquidada.
                if (cajaNum != 0.0 || localCaja == 0.0 || serverLiquidada != lastLiquidadaLocal) {
                    tokenStore.saveLastCaja(cajaNum)
                }
            }

            // Guardar bandera de última caja liquidada
            body.ultima_liquidada?.let { tokenStore.saveUltimaLiquidada(it) }

            // Guardar datos de moneda y configuración de bloqueos
            body.moneda_simbolo?.let { tokenStore.saveCurrencySymbol(it) }
            // Each value is saved only when present, so a field the response omits keeps its
            // stored value.
            body.moneda_nombre?.let { tokenStore.saveCurrencyCode(it) }
            body.config?.bloquear_fechas_ventas?.let { tokenStore.saveCobroBloquearFechasVentas(it) }

            val isFirstSync = since == 0L

            // ── Sincronizar Clientes ───────────────────────────────────────────────────────
            if (body.clientes != null) {
                // The two filters split the list on deleted_at, so the same response never both
                // soft-deletes and upserts one id.
                val toDelete = body.clientes.filter { it.deleted_at != null }
                val toInsert = body.clientes.filter { it.deleted_at == null }

                toDelete.forEach {
                    database.clientDao().softDelete(it.id, it.deleted_at ?: System.currentTimeMillis())
                }

                if (toInsert.isNotEmpty()) {
                    database.clientDao().insertAll(toInsert.map { it.toEntity() })
                }

                // En la primera sincronización se eliminan los clientes que el servidor ya no envía
                if (isFirstSync && body.clientes.isNotEmpty()) {
                    // The isNotEmpty guard keeps an empty first-sync list from deleting every
                    // client. activeIds is built from every client in the response, including the
                    // ones just soft-deleted, so those are not pruned by this call.
                    val activeIds = body.clientes.map { it.id }
                    database.clientDao().deleteClientsNotIn(activeIds)
                }
            }

            // ── Sincronizar Préstamos ──────────────────────────────────────────────────────
            if (body.loans != null) {
                // Same split as for clients, but deleted loans are removed by id instead of
                // soft-deleted.
                val loansToDelete = body.loans.filter { it.deleted_at != null }
                val loansToInsertOrUpdate = body.loans.filter { it.deleted_at == null }

                if (loansToDelete.isNotEmpty()) {
                    loansToDelete.forEach {
                        database.loanDao().deleteLoansByIds(listOf(it.id))
                    }

                    // Un fallo de la sincronización ligera no detiene la sincronización de clientes
                    try {
                        // Runs only when this response marked at least one loan deleted, and after
                        // those deletions are applied.
                        syncLight()
                    } catch (e: Exception) {
                    }
                }

                if (loansToInsertOrUpdate.isNotEmpty()) {
                    // Cédula -> id de cliente, primero desde Room y luego desde la respuesta
                    val clientIdsByCedula = mutableMapOf<String, Int>()
                    // Room rows go into the map first and response clients second, so the response
                    // wins on a shared cédula. Example: Room maps "X" to 12 and the response maps
                    // "X" to 40, so loans with cédula "X" get client id 40.
                    try {
                        database.clientDao().getAllClients().first().forEach { client ->
                            if (!client.cedula.isNullOrEmpty()) {
                                clientIdsByCedula[client.cedula] = client.id
                            }
                        }
                    } catch (e: Exception) {
                        // A failed read of local clients only narrows the map; response clients
                        // are still added.
                        e.printStackTrace()
                    }
                    body.clientes?.forEach { dto ->
                        if (!dto.cedula.isNullOrEmpty()) {
                            clientIdsByCedula[dto.cedula!!] = dto.id
                        }
                    }

                    // Keyed by loan id so each incoming loan finds its stored row directly; a read
                    // failure gives an empty map, and the loans are saved as sent.
                    val existingLoans = try {
                        database.loanDao().getAllLoans().associateBy { it.id }
                    } catch (e: Exception) {
                        emptyMap()
                    }

                    // Conserva cuotas, abonos y multas locales cuando el servidor no envía las cuotas
                    val entities = loansToInsertOrUpdate.map { data ->
                        var entity = data.toEntity(
                            if (!data.cedula.isNullOrEmpty()) clientIdsByCedula[data.cedula] else null
                        )
                        // Loans whose cédula is empty or unknown are converted with a null client
                        // id.
                        val existing = existingLoans[entity.id]
                        // When the server omits cuotas_list, the stored cuotas, abonos and multas
                        // JSON are carried over, and total_multas keeps the stored value unless
                        // that is null. When the server sends a list, even an empty one, the
                        // server's lists replace the local ones.
                        if (data.cuotas_list == null && existing?.cuotas_list_json != null) {
                            entity = entity.copy(
                                cuotas_list_json = existing.cuotas_list_json,
                                abonos_list_json = existing.abonos_list_json,
                                multas_list_json = existing.multas_list_json,
                                total_multas = existing.total_multas ?: entity.total_multas
                            )
                        }
                        entity
                    }
                    database.loanDao().insertAll(entities)
                }

                // Pruning runs whenever the response has any loan, including ones marked deleted,
                // whose ids are also in loanIds.
                if (body.loans.isNotEmpty()) {
                    val loanIds = body.loans.map { it.id }
                    // A TokenStore failure counts as cobroId 0, which selects the fallback that
                    // runs only on a first sync.
                    val cobroId = try {
                        tokenStore.getCobroId()
                    } catch (e: Exception) {
                        0
                    }

                    // With a cobro id, the scoped prune runs on every sync, incremental ones
                    // included; without one, deleteLoansNotIn runs only when isFirstSync.
                    if (cobroId > 0) {
                        database.loanDao().deleteLoansNotInForCobro(cobroId, loanIds)
                    } else if (isFirstSync) {
                        database.loanDao().deleteLoansNotIn(loanIds)
                    }

                    // Por cliente, borra los préstamos que el servidor ya no envía
                    try {
                        // Groups response loan ids by cliente_id; loans with a null or
                        // non-positive cliente_id are left out, so no per-client prune covers
                        // them.
                        val loanIdsByClient = mutableMapOf<Int, MutableList<Int>>()
                        body.loans.forEach { data ->
                            val clientId = data.cliente_id
                            if (clientId != null && clientId > 0) {
                                loanIdsByClient.getOrPut(clientId) { mutableListOf() }.add(data.id)
                            }
                        }
                        // Each client is pruned against only the ids this response listed for it;
                        // clients absent from the response are not touched here.
                        for ((clientId, ids) in loanIdsByClient) {
                            if (ids.isNotEmpty()) {
                                database.loanDao().deleteLoansNotInForClient(clientId, ids)
                            }
                        }
                    } catch (e: Exception) {
                    }

                    // Préstamos locales (id negativo) sin una transacción ADD_LOAN pendiente
                    try {
                        // Each pending ADD_LOAN contributes a (cliente_id, codigo_prestamo) pair
                        // from its JSON payload. Gson reads JSON numbers in an untyped map as
                        // Double, hence the Number cast before toInt.
                        val pendingLoans = mutableSetOf<Pair<Int?, String?>>()
                        val payloadGson = Gson()
                        for (pending in database.pendingTransactionDao().getActivePendingTransactions()) {
                            if (pending.type == "ADD_LOAN") {
                                val mapType = object : TypeToken<Map<String, Any>>() {}.type
                                // A payload that fails to parse throws into the surrounding catch,
                                // which skips the whole orphan cleanup for this sync.
                                val payload: Map<String, Any> = payloadGson.fromJson(pending.payload, mapType)
                                val clientId = (payload["cliente_id"] as? Number)?.toInt()
                                pendingLoans.add(clientId to (payload["codigo_prestamo"] as? String))
                            }
                        }
                        // Worked case: a local loan with id -3, cliente_id 7 and codigo "A1" in
                        // the current cobro is kept if a pending ADD_LOAN has cliente_id 7 and no
                        // codigo. A pending entry with codigo "B2" does not protect it, and with
                        // no match it is deleted.
                        val orphanIds = database.loanDao().getAllLoans()
                            .filter { loan ->
                                loan.id < 0 &&
                                    (cobroId == 0 || loan.cobro_id == cobroId) &&
                                    pendingLoans.none {
                                        // A null cliente_id from a payload matches only loans
                                        // whose cliente_id is also null.
                                        it.first == loan.cliente_id &&
                                            (it.second == null || it.second == loan.codigo_prestamo)
                                    }
                            }
                            .map { it.id }
                        if (orphanIds.isNotEmpty()) {
                            database.loanDao().deleteLoansByIds(orphanIds)
                        }
                    } catch (e: Exception) {
                    }
                }

                // Runs after every upsert and deletion, so each summary reflects the client's
                // final loan set.
                if (loansToInsertOrUpdate.isNotEmpty()) {
                    // coroutineScope waits for every launched refresh, so lastSync is saved only
                    // after the summaries finish; a failure in one cancels the others and reaches
                    // the outer catch.
                    coroutineScope {
                        loansToInsertOrUpdate
                            .mapNotNull { it.cliente_id }
                            .distinct()
                            .forEach { clientId ->
                                launch { database.clientDao().refreshLoanSummary(clientId) }
                            }
                    }
                }
            } else if (isFirstSync && body.clientes != null) {
                // Reached only when loans is null, not an empty list, on a first sync that has a
                // client list.
                val clientes = body.clientes
                val cobroLoanIds = linkedSetOf<Int>()
                val loanIdsByClient = linkedMapOf<Int, MutableSet<Int>>()
                val clientsWithoutLoans = linkedSetOf<Int>()

                // Sin préstamos en la respuesta: se consultan los préstamos de cada cliente
                coroutineScope {
                    // One getClientLoans call per client, all started at once; awaitAll rethrows
                    // the first failure, which cancels the rest and fails the whole sync.
                    clientes.map { cliente ->
                        async {
                            val loanResponse = ApiService.api.getClientLoans(sid, cliente.id)
                            // A non-2xx reply yields null and is dropped, so that client is
                            // neither inserted nor pruned. A successful reply without a body
                            // counts as no loans, and that client's stored loans are removed
                            // below.
                            if (loanResponse.isSuccessful) cliente.id to loanResponse.body()?.loans.orEmpty() else null
                        }
                    }.awaitAll().filterNotNull().forEach { (clientId, clientLoans) ->
                        if (clientLoans.isEmpty()) {
                            clientsWithoutLoans.add(clientId)
                        } else {
                            // Loans are stamped with the id of the client they were requested for.
                            database.loanDao().insertAll(clientLoans.map { it.toEntity(clientId) })
                            val ids = clientLoans.map { it.id }
                            cobroLoanIds.addAll(ids)
                            loanIdsByClient.getOrPut(clientId) { linkedSetOf() }.addAll(ids)
                        }
                    }
                }

                // Read once after all requests finish; an exception counts as 0 and skips the
                // cobro-scoped prune.
                val cobroId = try {
                    tokenStore.getCobroId()
                } catch (e: Exception) {
                    0
                }

                try {
                    // Requiring cobroLoanIds to be non-empty avoids calling the scoped prune with
                    // an empty list when every client returned no loans or failed.
                    if (cobroId > 0 && cobroLoanIds.isNotEmpty()) {
                        database.loanDao().deleteLoansNotInForCobro(cobroId, cobroLoanIds.toList())
                    }
                } catch (e: Exception) {
                }

                try {
                    // Each prune step has its own try, so a failure in one does not skip the next.
                    for ((clientId, ids) in loanIdsByClient) {
                        if (ids.isNotEmpty()) {
                            database.loanDao().deleteLoansNotInForClient(clientId, ids.toList())
                        }
                    }
                } catch (e: Exception) {
                }

                try {
                    // Clients whose successful reply listed no loans lose every loan stored for
                    // them through deleteAllByClientId, including local ones with negative ids.
                    for (clientId in clientsWithoutLoans) {
                        database.loanDao().deleteAllByClientId(clientId)
                    }
                } catch (e: Exception) {
                }

                // Préstamos locales (id negativo) sin una transacción ADD_LOAN pendiente
                try {
                    // Same orphan cleanup as in the loans branch, except the cobro id is read
                    // again here.
                    val pendingLoans = mutableSetOf<Pair<Int?, String?>>()
                    val payloadGson = Gson()
                    for (pending in database.pendingTransactionDao().getActivePendingTransactions()) {
                        if (pending.type == "ADD_LOAN") {
                            val mapType = object : TypeToken<Map<String, Any>>() {}.type
                            val payload: Map<String, Any> = payloadGson.fromJson(pending.payload, mapType)
                            val clientId = (payload["cliente_id"] as? Number)?.toInt()
                            pendingLoans.add(clientId to (payload["codigo_prestamo"] as? String))
                        }
                    }
                    val currentCobroId = try {
                        tokenStore.getCobroId()
                    } catch (e: Exception) {
                        0
                    }
                    val orphanIds = database.loanDao().getAllLoans()
                        .filter { loan ->
                            loan.id < 0 &&
                                (currentCobroId == 0 || loan.cobro_id == currentCobroId) &&
                                pendingLoans.none {
                                    it.first == loan.cliente_id &&
                                        (it.second == null || it.second == loan.codigo_prestamo)
                                }
                        }
                        .map { it.id }
                    if (orphanIds.isNotEmpty()) {
                        database.loanDao().deleteLoansByIds(orphanIds)
                    }
                } catch (e: Exception) {
                }
            }

            // Server timestamps below 1_000_000_000_000 are taken as seconds and scaled to
            // milliseconds: 1_234_567_890 becomes 1_234_567_890_000, while 1_234_567_890_000 is
            // stored unchanged. The bookmark is saved only when the steps above finish without
            // reaching the outer catch, so a failed run starts again from the old bookmark.
            body.timestamp
                .let { if (it < 1_000_000_000_000L) it * 1000L else it }
                .also { tokenStore.saveLastSync(it) }

            // ── SINCRONIZAR DETALLE DE RUTA ──────────────────────────
            val cobroId = body.clientes?.firstOrNull()?.cobro_id ?: tokenStore.getCobroId()
            // The cobro id comes from the first client in the response and falls back to the
            // stored one when that list is null or empty; a value of 0 or less skips the detail
            // refresh.
            if (cobroId > 0) {
                try {
                    // Detail failures are only printed, so they never turn a completed sync into a
                    // failure.
                    val detalleResp = ApiService.api.getCobroDetalle(sid, cobroId)
                    if (detalleResp.isSuccessful) {
                        detalleResp.body()?.let { b ->
                            if (b.success) {
                                // Updates the in-memory flow first, then saves the data as JSON;
                                // null data clears the flow but leaves the stored JSON as it was.
                                apiDetailsFlow.value = b.data
                                b.data?.let { d ->
                                    tokenStore.saveCobroDetalle(gson.toJson(d))
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Reached after the bookmark is saved; the outcome of the detail refresh does not
            // change the result.
            Result.success(Unit)
        } catch (e: IOException) {
            Result.failure(e)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

}
