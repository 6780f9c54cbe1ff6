package com.lorsario.cobrosnative1.data

import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.local.entity.toEntity
import com.lorsario.cobrosnative1.data.model.HistoryEntry
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.lorsario.cobrosnative1.data.remote.CobroDetalleItemDto
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.GetCupoResponse
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import com.lorsario.cobrosnative1.data.remote.PrestamoResumenDto
import com.lorsario.cobrosnative1.data.remote.SaveResponse
import com.lorsario.cobrosnative1.workers.SyncWorker
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response

/**
 * Holds no cached lists of its own; every exposed value is a cold Flow derived from the database
 * DAOs and TokenStore.
 */
class ClientsRepository(
    private val tokenStore: TokenStore,
    val database: AppDatabase
) {
    /*
     * Builds reactive, merged views of the current collector's local client, loan and
     * pending-transaction data. The public clients flow recomputes whenever the client, loan or
     * pending tables, the collector id or the last-sync time change. It filters clients to the
     * collector and derives active-debt and paid-today flags from each loan's stored JSON and from
     * today's pending payments. It then merges duplicate client rows and appends clients added
     * offline. The results flow packs twelve inputs into LiquidationDataWrapper for calculateResults,
     * and several settings are re-exposed straight from TokenStore.
     */

    /**
     * A single Gson instance is reused to parse the loans' cuotas and abonos JSON and each pending
     * transaction's payload.
     */
    private val gson = Gson()

    /**
     * Starts as null and is one of the inputs combined into results, so a change to it re-emits
     * that flow.
     */
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)
    
    // Reactive Settings
    val currencySymbol = tokenStore.currencySymbolFlow
    val currencyCode = tokenStore.currencyCodeFlow
    val lastSync = tokenStore.lastSyncFlow
    val bloquearFechasVentas = tokenStore.cobroBloquearFechasVentasFlow
    
    /**
     * Obtiene todas las transacciones que están guardadas en la base de datos local
     * esperando a ser enviadas cuando el teléfono tenga internet.
     * Se usa 'Flow' para que la pantalla se actualice sola cuando cambien los datos.
     */
    val pendingTransactions = database.pendingTransactionDao().getAllPendingTransactionsFlow()
    
    // Inputs of the liquidation results, combined into one flow
    val results: Flow<ResultsData> = combine(
        database.loanDao().getAllLoansFlow(),
        database.pendingTransactionDao().getAllPendingTransactionsFlow(),
        apiDetailsFlow,
        tokenStore.lastCajaFlow,
        database.clientDao().getAllClients(),
        tokenStore.cobroIdFlow,
        tokenStore.cobroNameFlow,
        tokenStore.cobroDetalleFlow,
        tokenStore.cobroDetalleTimestampFlow,
        tokenStore.ultimaLiquidadaFlow,
        tokenStore.currencySymbolFlow,
        tokenStore.currencyCodeFlow
    ) { args ->
        val data = LiquidationDataWrapper(
            loans = args[0] as List<LoanEntity>,
            pending = args[1] as List<PendingTransactionEntity>,
            api = args[2] as CobroDetalleData?,
            lastCaja = args[3] as Double?,
            clients = args[4] as List<ClientEntity>,
            cobroId = args[5] as Int,
            cobroName = args[6] as String?,
            cobroData = args[7] as String?,
            cobroDataUpdatedAt = args[8] as Long,
            ultimaLiquidada = args[9] as String?,
            currencySymbol = args[10] as String,
            currencyCode = args[11] as String
        )
        // Named fields replace positional array access before the data reaches calculateResults.
        calculateResults(data)
    }

    data class LiquidationDataWrapper(
        val loans: List<LoanEntity>,
        val pending: List<PendingTransactionEntity>,
        val api: CobroDetalleData?,
        val lastCaja: Double?,
        val clients: List<ClientEntity>,
        val cobroId: Int,
        val cobroName: String?,
        val cobroData: String?,
        val cobroDataUpdatedAt: Long,
        val ultimaLiquidada: String?,
        val currencySymbol: String,
        val currencyCode: String
    )

    /**
     * Today's and this week's cobrado / ventas / gastos with their entries, the caja, the estimate
     * and the visited clients. Cobrado comes from the paid cuotas and abonos in the loans' JSON plus
     * queued payments the loans don't show yet; ventas from the loans sold plus queued ADD_LOANs
     * not stored yet; gastos from the cobro detail's entries plus queued ADD_EXPENSEs. Multas are
     * charges on a loan, not money collected, so they are left out.
     */
    private fun calculateResults(data: LiquidationDataWrapper): ResultsData {
        val sdfDay = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val today = sdfDay.format(Date())
        // Monday 00:00 of the current week
        val weekStart = java.util.Calendar.getInstance().apply {
            set(java.util.Calendar.HOUR_OF_DAY, 0)
            set(java.util.Calendar.MINUTE, 0)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
            add(java.util.Calendar.DAY_OF_YEAR, -((get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7))
        }.timeInMillis
        fun parseDate(s: String?): Long? = try {
            if (s.isNullOrEmpty()) null else (if (s.contains(":")) sdfFull.parse(s) else sdfDay.parse(s))?.time
        } catch (e: Exception) { null }

        val detail = data.api ?: data.cobroData?.let {
            try { gson.fromJson(it, CobroDetalleData::class.java) } catch (e: Exception) { null }
        }
        val ultimaLiquidada = data.ultimaLiquidada ?: detail?.ultima_liquidada
        val liquidadaMs = parseDate(ultimaLiquidada) ?: 0L

        // Clients and loans of the current cobro (every one when no cobro is selected)
        val clients = data.clients.filter { it.deleted_at == null && (data.cobroId <= 0 || it.cobro_id == data.cobroId) }
        val clientIds = clients.map { it.id }.toSet()
        val loans = data.loans.filter { loan ->
            val estado = resultsNormalize(loan.estado)
            loan.deleted_at == null && estado != "anulado" && estado != "eliminado" &&
                (data.cobroId <= 0 || loan.cobro_id == data.cobroId || (loan.cobro_id == null && loan.cliente_id in clientIds))
        }
        val loanIds = loans.map { it.id }.toSet()
        val loansById = data.loans.associateBy { it.id }

        // (date, entry) pairs
        val cobrado = mutableListOf<Pair<String?, HistoryEntry>>()
        val ventas = mutableListOf<Pair<String?, HistoryEntry>>()
        val gastos = mutableListOf<Pair<String?, HistoryEntry>>()
        val paidTodayLoanIds = mutableSetOf<Int>()
        var estimado = 0.0

        loans.forEach { loan ->
            val nombre = loan.cliente ?: "Cliente"
            val cuotas: List<CuotaDto> = try {
                gson.fromJson<List<CuotaDto>>(loan.cuotas_list_json, ResultsCuotasTypeToken().type)
            } catch (e: Exception) { null } ?: emptyList()
            val abonos: List<AbonoDto> = try {
                gson.fromJson<List<AbonoDto>>(loan.abonos_list_json, ResultsAbonosTypeToken().type)
            } catch (e: Exception) { null } ?: emptyList()
            cuotas.filter { resultsNormalize(it.estado) == "pagado" && !it.fecha_pago.isNullOrEmpty() }.forEach { c ->
                cobrado += c.fecha_pago to HistoryEntry("$nombre - Cuota ${c.numero_cuota}", c.fecha_pago ?: "", resultsParseMoney(c.monto_pagado))
                if (resultsIsDateToday(today, c.fecha_pago)) paidTodayLoanIds += loan.id
            }
            abonos.filter { !it.fecha_registro.isNullOrEmpty() }.forEach { a ->
                cobrado += a.fecha_registro to HistoryEntry("$nombre - Abono", a.fecha_registro ?: "", resultsParseMoney(a.monto))
                if (resultsIsDateToday(today, a.fecha_registro)) paidTodayLoanIds += loan.id
            }
            ventas += loan.fecha_prestamo to HistoryEntry("$nombre - ${loan.codigo_prestamo ?: "Préstamo"}", loan.fecha_prestamo ?: "", parseMoneyGlobal(loan.monto))

            // Estimate: one cuota (at most the debt) of every active loan
            val estado = resultsNormalize(loan.estado)
            val deuda = parseMoneyGlobal(loan.deuda)
            if ((estado.isEmpty() || estado == "activo" || estado == "vigente") && deuda > 0.01) {
                estimado += minOf(parseMoneyGlobal(loan.valor_cuota), deuda)
            }
        }

        // Gastos known to the server: the week's entries (or only today's when the week is absent)
        (detail?.det_gastos_semana ?: detail?.det_gastos_hoy).orEmpty().forEach { item ->
            gastos += item.fecha_full to HistoryEntry(item.descripcion ?: "Gasto", item.fecha_full ?: item.hora ?: "", resultsParseMoney(item.monto), item.estado)
        }

        // A queued payment is already in its loan when the loan holds a payment stamped at or
        // after the moment it was queued (the optimistic update writes one just before).
        fun inLoan(loan: LoanEntity?, queuedAt: Long): Boolean {
            if (loan == null) return false
            val cuotas: List<CuotaDto> = try {
                gson.fromJson<List<CuotaDto>>(loan.cuotas_list_json, ResultsCuotasTypeToken().type)
            } catch (e: Exception) { null } ?: emptyList()
            val abonos: List<AbonoDto> = try {
                gson.fromJson<List<AbonoDto>>(loan.abonos_list_json, ResultsAbonosTypeToken().type)
            } catch (e: Exception) { null } ?: emptyList()
            return (cuotas.map { it.fecha_pago } + abonos.map { it.fecha_registro })
                .any { (parseDate(it) ?: 0L) >= queuedAt - 5000L }
        }

        var pendingPayments = 0.0
        var pendingOut = 0.0
        val visitedIds = mutableSetOf<Int>()
        data.pending.forEach { tx ->
            try {
                val p: Map<String, Any?> = gson.fromJson(tx.payload, ResultsMapTypeToken1().type) ?: return@forEach
                val txDate = sdfFull.format(Date(tx.timestamp))
                val payloadCobro = (p["cobro_id"] as? Number)?.toInt() ?: 0
                val ofCobro = data.cobroId <= 0 || payloadCobro == 0 || payloadCobro == data.cobroId
                when (tx.type) {
                    "PAY_QUOTAS", "ADD_ABONO" -> {
                        val codigo = p["codigo_prestamo"] as? String
                        val loan = loansById[(p["prestamo_id"] as? Number)?.toInt()]
                            ?: codigo?.let { c -> data.loans.firstOrNull { it.codigo_prestamo == c } }
                        if (loan != null && loan.id !in loanIds) return@forEach
                        val monto = ((if (tx.type == "PAY_QUOTAS") p["monto_total"] else p["monto"]) as? Number)?.toDouble() ?: 0.0
                        pendingPayments += monto
                        if (resultsIsDateToday(today, txDate)) loan?.cliente_id?.let { visitedIds += it }
                        if (!inLoan(loan, tx.timestamp)) {
                            val label = if (tx.type == "PAY_QUOTAS") "Pago de cuotas" else "Abono"
                            cobrado += txDate to HistoryEntry("${loan?.cliente ?: "Cliente"} - $label", txDate, monto, "pendiente")
                        }
                    }
                    "ADD_LOAN" -> if (ofCobro) {
                        val valor = (p["valor"] as? Number)?.toDouble() ?: 0.0
                        pendingOut += valor
                        val codigo = p["codigo_prestamo"] as? String
                        // Offline sales are stored as provisional loans, counted above
                        if (codigo == null || data.loans.none { it.codigo_prestamo == codigo }) {
                            ventas += txDate to HistoryEntry("Préstamo ${codigo ?: ""}".trim(), txDate, valor, "pendiente")
                        }
                    }
                    "ADD_EXPENSE" -> if (ofCobro) {
                        val amount = (p["amount"] as? Number)?.toDouble() ?: 0.0
                        pendingOut += amount
                        gastos += txDate to HistoryEntry(p["description"] as? String ?: "Gasto", txDate, amount, "pendiente")
                    }
                    "RECORD_VISIT" -> if (resultsIsDateToday(today, txDate)) {
                        (p["cliente_id"] as? Number)?.toInt()?.let { visitedIds += it }
                    }
                }
            } catch (e: Exception) {
                // A malformed payload only skips that transaction
            }
        }

        fun item(label: String, entries: List<Pair<String?, HistoryEntry>>) =
            ResultItem(label, entries.sumOf { it.second.amount }, entries.map { it.second }.sortedByDescending { it.time })
        val daily = listOf(
            item("Cobrado Hoy", cobrado.filter { resultsIsDateToday(today, it.first) }),
            item("Ventas Hoy", ventas.filter { resultsIsDateToday(today, it.first) }),
            item("Gastos Hoy", gastos.filter { resultsIsDateToday(today, it.first) })
        )
        val weekly = listOf(
            item("Cobrado Semana", cobrado.filter { isDateInCurrentWeek(weekStart, it.first) }),
            item("Ventas Semana", ventas.filter { isDateInCurrentWeek(weekStart, it.first) }),
            item("Gastos Semana", gastos.filter { isDateInCurrentWeek(weekStart, it.first) })
        )

        // The detail's caja already holds the payments applied through updateLocalSummary; queued
        // sales and expenses never touch it. Without a detail, the last synced caja gets every
        // queued payment too.
        val caja = if (detail?.caja_actual != null) {
            parseMoneyGlobal(detail.caja_actual) - pendingOut
        } else {
            (data.lastCaja ?: 0.0) + pendingPayments - pendingOut
        }

        // Visited: a payment today, a visit queued today, or the paid/visited flag of a sync made
        // today (the detail is saved at the end of every sync)
        val syncedToday = data.cobroDataUpdatedAt > 0 && sdfDay.format(Date(data.cobroDataUpdatedAt)) == today
        loans.filter { it.id in paidTodayLoanIds }.forEach { loan ->
            loan.cliente_id?.let { visitedIds += it }
            loan.cedula?.let { ced -> clients.filter { it.cedula == ced }.forEach { visitedIds += it.id } }
        }
        val visited = clients.count { it.id in visitedIds || (syncedToday && it.ha_pagado_hoy) }

        return ResultsData(
            dailySummary = daily,
            weeklySummary = weekly,
            cajaActual = caja,
            estimadoCobrar = estimado,
            visitedClientsCount = visited,
            totalClientsCount = clients.size,
            ultimaLiquidada = ultimaLiquidada,
            cobradoDesdeLiquidacion = cobrado.filter { resultsIsAfterLiquidada(liquidadaMs, it.first) }.sumOf { it.second.amount },
            cobroName = data.cobroName,
            currencySymbol = data.currencySymbol,
            currencyCode = data.currencyCode
        )
    }

    /**
     * Emits a fresh list whenever any of the five sources emits; any exception inside the
     * computation falls back to the plain filtered client list.
     */
    val clients: Flow<List<ClienteDto>> = combine(
        database.clientDao().getAllClients(),
        database.loanDao().getAllLoansFlow(),
        database.pendingTransactionDao().getAllPendingTransactionsFlow(),
        tokenStore.cobroIdFlow,
        tokenStore.lastSyncFlow
    ) { localClients: List<ClientEntity>, allLoans: List<LoanEntity>, pendings: List<PendingTransactionEntity>, cobroId: Int, lastSync: Long ->
        try {
            // Formats with the default locale; todayDate is compared as a string prefix against
            // loan payment dates and pending transaction dates below.
            val sdf = (java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()))
            val todayDate = sdf.format(java.util.Date())
            // Detect if the last sync happened today (seconds or milliseconds timestamp)
            val isSyncToday = lastSync.let { 
                // Values under 100000000000 are read as seconds and scaled to milliseconds, e.g.
                // 1700000000 becomes 1700000000000, while a value already in milliseconds passes
                // through unchanged.
                val date = if (it < 100000000000L) it * 1000 else it
                sdf.format(java.util.Date(date)) == todayDate
            }
            val paidTodayByCedula: MutableSet<String> = mutableSetOf()
            val paidTodayByName: MutableSet<String> = mutableSetOf()
            val localNewClients = mutableListOf<ClienteDto>()
            
            // Clients belonging to the current collector
            val localClientsFiltered = if (cobroId > 0) {
                localClients.filter { it.cobro_id == cobroId }
            } else {
                localClients
            }

            val localClientIdsFiltered = localClientsFiltered.map { it.id }.toSet()
            val localClientCedulasFiltered = localClientsFiltered.mapNotNull { it.cedula }.toSet()
            
            // associateBy keeps the last loan for a repeated id; these maps resolve a pending
            // payment's prestamo_id to the cedula and name used for paid-today matching.
            val cedulaById = allLoans.associateBy({ it.id }, { it.cedula })
            val nameById = allLoans.associateBy({ it.id }, { it.cliente })
            
            // 1. Identify ALL active debtors and payers from loans (LOCAL ONLY)
            val debtorClientIds = mutableSetOf<Int>()
            val debtorCedulas = mutableSetOf<String>()
            allLoans.forEach { loan: LoanEntity ->
                val debt = loan.deuda?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                val status = loan.estado?.lowercase()
                val isClosed = status == "pagado" || status == "cancelado"
                // A null estado counts as active, so loans without a status still qualify.
                val isActive = status == null || status == "activo" || status == "vigente"
                val isDeleted = loan.deleted_at != null
                
                // A loan links to the collector by cliente_id when present; otherwise it links by
                // cedula, and only when cliente_id is null.
                val isCobroClientLoan = (loan.cliente_id != null && loan.cliente_id in localClientIdsFiltered) || (loan.cliente_id == null && loan.cedula != null && loan.cedula in localClientCedulasFiltered)
                // A loan with no cobro_id, or with cobro_id 0, matches any collector.
                val matchesCobroId = (cobroId == 0 || loan.cobro_id == null || loan.cobro_id == 0 || loan.cobro_id == cobroId)
                val loanBelongsToOperator = isCobroClientLoan && matchesCobroId

                // Debt must exceed 0.01, so rounding leftovers do not keep a client flagged with
                // an active loan.
                if (!isDeleted && !isClosed && isActive && debt > 0.01 && loanBelongsToOperator) {
                    loan.cliente_id?.let { debtorClientIds.add(it) }
                    loan.cedula?.let { debtorCedulas.add(it) }
                }
                
                // --- PAID TODAY AUDIT ---
                var paidTodayByCuota = false
                var paidTodayByAbono = false

                val cuotasType = object : TypeToken<List<CuotaDto>>() {}.type
                // A parse failure yields null here, which counts as no payment today rather than
                // aborting the whole list.
                val cuotasList: List<CuotaDto>? = try { gson.fromJson(loan.cuotas_list_json, cuotasType) } catch(e: Exception) { null }
                val abonosType = object : TypeToken<List<AbonoDto>>() {}.type
                val abonosList: List<AbonoDto>? = try { gson.fromJson(loan.abonos_list_json, abonosType) } catch(e: Exception) { null }
                
                paidTodayByCuota = cuotasList?.any { cuota -> 
                        val fechaPago = cuota.fecha_pago
                        // Matches only when the stored date string begins with today's yyyy-MM-dd
                        // text, so a date with a trailing time still matches but another date
                        // format never does.
                        fechaPago?.startsWith(todayDate) == true
                    } ?: false

                paidTodayByAbono = abonosList?.any { abono -> 
                    val fechaRegistro = abono.fecha_registro
                    fechaRegistro?.startsWith(todayDate) == true
                } ?: false

                // Paid-today marks require the loan to belong to the operator, while debt status
                // is irrelevant, so a loan just paid off still counts.
                if (loanBelongsToOperator && (paidTodayByCuota || paidTodayByAbono)) {
                    loan.cedula?.let { paidTodayByCedula.add(it) }
                    loan.cliente?.let { paidTodayByName.add(it) }
                }
            }

            // 3. ADD Pending local transactions (LOCAL OPTIMISTIC UI)
            pendings.forEach { tx ->
                try {
                    // Each transaction is handled inside its own try, so a malformed payload skips
                    // only that transaction. The timestamp is read as milliseconds, without the
                    // seconds check used for lastSync.
                    val timestamp = tx.timestamp
                    val txDate = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date(timestamp))
                    val isTxToday = txDate == todayDate
                    
                    if (tx.type == "PAY_QUOTAS") {
                        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
                        val p: Map<String, Any?> = gson.fromJson(tx.payload, mapType)
                        // Gson decodes JSON numbers in an untyped map as Double, so the id is read
                        // through Number; a missing or non-numeric prestamo_id skips the mark.
                        val loanId = (p["prestamo_id"] as? Number)?.toInt()
                        if (loanId != null && isTxToday) {
                            // The lookup covers all local loans, so a payment counts only when its
                            // loan is already stored locally.
                            cedulaById[loanId]?.let { paidTodayByCedula.add(it) }
                            nameById[loanId]?.let { paidTodayByName.add(it) }
                        }
                    } else if (tx.type == "ADD_ABONO") {
                        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
                        val p: Map<String, Any?> = gson.fromJson(tx.payload, mapType)
                        val loanId = (p["prestamo_id"] as? Number)?.toInt()
                        if (loanId != null && isTxToday) {
                            cedulaById[loanId]?.let { paidTodayByCedula.add(it) }
                            nameById[loanId]?.let { paidTodayByName.add(it) }
                        }
                    } else if (tx.type == "ADD_CLIENT") {
                        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
                        val p: Map<String, Any?> = gson.fromJson(tx.payload, mapType)
                        // A missing cobro_id becomes 0. With a positive collector id, such a
                        // client is kept only when the ids match; with collector id 0 every
                        // offline client is kept.
                        val targetCobroId = (p["cobro_id"] as? Number)?.toInt() ?: 0
                        // addClient also stores a provisional row with the same codigo_unico;
                        // when it is there, that row stands for the client.
                        if ((targetCobroId == cobroId || cobroId == 0) && localClientsFiltered.none { it.codigo_unico == p["codigo_unico"] }) {
                            // Offline clients are appended after the merged list, so they are not
                            // grouped with stored clients by cedula.
                            localNewClients.add(ClienteDto(
                                id = -tx.id, // negative ID to differentiate and avoid collision
                                cedula = p["cedula"] as? String,
                                nombre = p["nombre"] as? String,
                                apellido = p["apellido"] as? String,
                                negocio = p["negocio"] as? String,
                                telefono = p["telefono"] as? String,
                                direccion = p["direccion"] as? String,
                                nombre_fiador = p["nombre_fiador"] as? String,
                                telefono_fiador = p["telefono_fiador"] as? String,
                                direccion_fiador = null,
                                nombre_cobro = null,
                                lat = (p["lat"] as? Number)?.toDouble(),
                                lng = (p["lng"] as? Number)?.toDouble(),
                                cobro_id = targetCobroId,
                                codigo_unico = p["codigo_unico"] as? String,
                                ha_pagado_hoy = false,
                            ))
                        }
                    }
                } catch (e: Exception) {}
            }

            // STABLE MERGE STRATEGY: Unify records by absolute identifier (Cédula)
            val uniqueClients = localClientsFiltered
                .groupBy { it.cedula?.takeIf { c -> c.isNotBlank() } ?: it.codigo_unico?.takeIf { c -> c.isNotBlank() } ?: "ID:${it.id}" }
                .values.map { group ->
                    // Select the best record: 
                    // 1. Has a real ID (> 0)
                    // 2. Has a collector assigned
                    group.maxBy { c -> 
                        var score = 0
                        // Rows are grouped by non-blank cedula, else non-blank codigo_unico, else
                        // their own id. A row with id 5 and collector "Pendiente" scores 10 and
                        // beats id -3 with a named collector scoring 2. maxBy keeps the first row
                        // on a tie.
                        if (c.id > 0) score += 10
                        val cobroName = c.nombre_cobro?.lowercase()
                        if (cobroName != null && cobroName != "pendiente") score += 2
                        score
                    }
                }

            // A client counts as paid today through the stored ha_pagado_hoy flag, but only when
            // the last sync was today. Otherwise it counts when its cedula, its trimmed full name
            // or its bare nombre was collected from today's loan payments or pending payments.
            uniqueClients.map { client ->
                val clientFullName = "${client.nombre ?: ""} ${client.apellido ?: ""}".trim()

                // Paid today by sync flag, cédula or name
                val finalIsPaidToday = (isSyncToday && client.ha_pagado_hoy) ||
                                       (client.cedula != null && client.cedula in paidTodayByCedula) || 
                                       clientFullName in paidTodayByName || 
                                       (client.nombre != null && client.nombre in paidTodayByName)
                
                // The stored has_active_loan flag is only ever widened here; local loans can set
                // it to true but never clear it.
                val hasActiveLoan = client.has_active_loan || (client.id in debtorClientIds) || 
                                              (client.cedula != null && client.cedula in debtorCedulas)

                // toDto supplies every other field, and copy overrides just the two derived flags.
                client.toDto().copy(
                    ha_pagado_hoy = finalIsPaidToday,
                    has_active_loan = hasActiveLoan
                )
            } + localNewClients

        } catch (e: Exception) {
            // The fallback list keeps the collector filter but drops the derived flags and the
            // offline-added clients.
            e.printStackTrace()
            // Fall back to the plain client list so clients are not lost on a data error
            val localClientsFiltered = if (cobroId > 0) {
                localClients.filter { it.cobro_id == cobroId }
            } else {
                localClients
            }
            localClientsFiltered.map { it.toDto() }
        }
    }

    /*
     * Bridges the session store, the Room database and the remote API for collection work. Before each
     * request, the session id (and the cobro id for expenses) is read from TokenStore, and the
     * multipart parts are built as OkHttp bodies and sent through ApiService.api. A successful photo
     * upload writes the returned URL into the local client table. If an expense upload fails with an
     * IOException, the expense is serialized with Gson into a pending transaction row, which
     * pendingTransactions then emits. Stored cobro details can be parsed into an in-memory state flow
     * before any network call, and the currency, sync-time and date-lock flows pass straight through
     * from TokenStore.
     */
    /**
     * Si detecta un problema, registra no solo el código (como 404 o 401),
     * sino TAMBIÉN el texto de error real que mandó el servidor.
     */
    private fun <T> handleError(response: Response<T>): Exception {
        val errorCode = response.code()
        val url = response.raw().request.url.toString()
        // Reading the error body can throw; in that case the text "Unknown" goes into the message
        // instead of the server's text.
        val errorBody = try { response.errorBody()?.string() } catch (e: Exception) { "Unknown" }
        
        val errorMessage = "API Error: $errorCode $url | Body: $errorBody"
        Log.e("ClientsRepository", errorMessage)
        // The exception is returned, not thrown, so the caller chooses whether to throw it or wrap
        // it in a Result.
        return IllegalStateException(errorMessage)
    }

    /**
     * FUNCIÓN: preloadStoredCobroDetalle
     * ¿Qué hace? Carga en memoria los detalles del cobro que estaban guardados
     * en el celular, para que la interfaz los muestre sin esperar a la red.
     */
    suspend fun preloadStoredCobroDetalle() {
        try {
            // first() takes the value stored right now, once, instead of collecting further
            // changes.
            val s = tokenStore.cobroDetalleFlow.first()
            if (!s.isNullOrEmpty()) {
                // Malformed JSON throws here and the empty catch swallows it, leaving the flow at
                // its previous value.
                val parsed = gson.fromJson(s, com.lorsario.cobrosnative1.data.remote.CobroDetalleData::class.java)
                apiDetailsFlow.value = parsed
            }
        } catch (e: Exception) {
            // Silencioso
        }
    }

    /**
     * Sube la foto de un cliente. Devuelve la URL de la foto, o "PENDING:<mensaje>"
     * si el cambio queda pendiente de aprobación.
     */
    suspend fun uploadClientPhoto(clienteId: Int, imageFile: File): Result<String> {
        // Without a session id the call fails before any request body is built.
        val sid = tokenStore.getSid() ?: return Result.failure(Exception("No token"))
        return try {
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            val photoPart = MultipartBody.Part.createFormData("foto", imageFile.name, requestFile)
            val sidBody = sid.toRequestBody("text/plain".toMediaTypeOrNull())
            val clienteIdBody = clienteId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val response = ApiService.api.uploadClientPhoto(sidBody, clienteIdBody, photoPart)
            // Both the HTTP status and the body's success flag must be positive. A missing body
            // counts as failure, and the server's error text is used when it sends one.
            if (!response.isSuccessful || response.body()?.success != true) {
                return Result.failure(Exception(response.body()?.error ?: "Error uploading photo"))
            }
            // This returns before the local database update, so the stored photo stays unchanged.
            // Callers tell this case apart from a real URL by the "PENDING:" prefix.
            if (response.body()?.pending_approval == true) {
                return Result.success("PENDING:" + (response.body()?.msg ?: "Solicitud enviada"))
            }
            val url = response.body()?.url ?: ""
            database.clientDao().updateClientPhoto(clienteId, url)
            Result.success(url)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Registra un gasto con su comprobante. Si no hay conexión, lo guarda en la
     * cola local para enviarlo más tarde.
     */
    suspend fun addExpense(description: String, amount: Double, imageFile: File): Result<Boolean> {
        return try {
            // The return inside the elvis exits the function directly with a failure; it does not
            // pass through the catch below.
            val sid = tokenStore.getSid()
                ?: return Result.failure(IllegalStateException("No hay sesi\u00f3n activa"))
            val cobroId = (tokenStore.getCobroId() ?: 0)
            // A cobro id of zero or less is treated as no cobro selected.
            if (cobroId <= 0) {
                return Result.failure(IllegalStateException("No hay cobro seleccionado"))
            }
            val sidBody = sid.toRequestBody("text/plain".toMediaTypeOrNull())
            val descriptionBody = description.toRequestBody("text/plain".toMediaTypeOrNull())
            val amountBody = amount.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val cobroIdBody = cobroId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
            val requestFile = imageFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
            val receiptPart = MultipartBody.Part.createFormData("comprobante", imageFile.name, requestFile)
            val response = ApiService.api.addExpense(sidBody, amountBody, descriptionBody, cobroIdBody, receiptPart)
            // The server may signal success either with the success flag or with status "success";
            // either one is accepted.
            if (response.isSuccessful &&
                (response.body()?.success == true || response.body()?.status == "success")
            ) {
                // The receipt file is deleted only after a confirmed upload, and a failed delete
                // is ignored.
                try {
                    imageFile.delete()
                } catch (e: Exception) {
                }
                Result.success(true)
            } else {
                // The message is taken in this order: the body's msg, then its error, then the
                // HTTP reason phrase.
                val msg = response.body()?.msg ?: response.body()?.error ?: response.message()
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Only IOExceptions are queued for later; any other exception is returned as a
            // failure.
            if (e !is IOException) {
                return Result.failure(e)
            }
            // Sin conexión: se encola la operación para sincronizarla después
            val cobroId = (tokenStore.getCobroId() ?: 0)
            val payload = mapOf(
                "description" to description,
                "amount" to amount,
                "image_path" to imageFile.absolutePath,
                "cobro_id" to cobroId
            )
            val json = gson.toJson(payload)
            // The row is tagged "ADD_EXPENSE", and the caller receives success even though nothing
            // has been sent yet.
            database.pendingTransactionDao().insert(PendingTransactionEntity(0, "ADD_EXPENSE", json))
            Result.success(true)
        }
    }

    /*
     * Rebuilds and stores a collector's manual route and reports the device location. Route orders are
     * kept as one JSON map in TokenStore, keyed by the cobro id as a string, so each collector's list
     * sits beside the others. getManualRouteClients reads loans and clients from the local database
     * and finds the latest payment date before today. It then orders that day's paying clients by
     * payment time and returns them as DTOs.
     */

    /**
     * These TypeToken subclasses keep the generic element types so Gson can rebuild typed maps and
     * lists.
     */
    private class CustomRouteOrderType : TypeToken<Map<String, List<Int>>>()
    private class CustomRouteOrderMapType : TypeToken<MutableMap<String, List<Int>>>()
    private class ManualRouteCuotasType : TypeToken<List<CuotaDto>>()

    /**
     * Returns an empty list when there is no positive cobro id, no stored JSON, no entry for this
     * id, or the JSON fails to parse.
     */
    suspend fun getCustomRouteOrder(): List<Int> {
        val cobroId = (tokenStore.getCobroId() ?: 0)
        if (cobroId <= 0) return emptyList()
        val json = tokenStore.getManualRouteOrder() ?: return emptyList()
        return try {
            val type = CustomRouteOrderType().type
            val map: Map<String, List<Int>> = gson.fromJson(json, type)
            map[cobroId.toString()] ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Read-modify-write on the shared map, so other cobro ids' orders survive. If the stored JSON
     * is corrupt, a fresh map replaces it and those other entries are lost.
     */
    suspend fun saveCustomRouteOrder(order: List<Int>) {
        val cobroId = (tokenStore.getCobroId() ?: 0)
        if (cobroId <= 0) return
        val json = tokenStore.getManualRouteOrder()
        val type = CustomRouteOrderMapType().type
        val map: MutableMap<String, List<Int>> = if (json.isNullOrEmpty()) {
            mutableMapOf()
        } else {
            try {
                gson.fromJson(json, type)
            } catch (e: Exception) {
                mutableMapOf()
            }
        }
        map[cobroId.toString()] = order
        val newJson = gson.toJson(map)
        tokenStore.saveManualRouteOrder(newJson)
    }

    /**
     * Gives failure when there is no sid, when the response is not successful (carrying its
     * message), or when the call throws.
     */
    suspend fun sendLocation(lat: Double, lng: Double): Result<Boolean> {
        return try {
            val sid = tokenStore.getSid() ?: return Result.failure(IllegalStateException("No sid"))
            val response = ApiService.api.saveLocation(sid, lat, lng)
            if (response.isSuccessful) Result.success(true) else Result.failure(Exception(response.message()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun getManualRouteClients(): List<com.lorsario.cobrosnative1.data.remote.ClienteDto> {
        try {
            val cobroId = (tokenStore.getCobroId() ?: 0)
            // todayStr and the regex dates are both zero-padded yyyy-MM-dd, which lets them be
            // compared as plain strings.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val todayStr = sdf.format(java.util.Date())

            val allLoanEntities = database.loanDao().getAllLoans()
            val allClients = database.clientDao().getAllClients().first()
            
            // With no positive cobro id, every stored client is used.
            val cobroClients = if (cobroId > 0) {
                allClients.filter { it.cobro_id == cobroId }
            } else {
                allClients
            }
            
            val cobroIds = cobroClients.map { it.id }.toSet()
            val cobroCedulas = cobroClients.mapNotNull { it.cedula }.toSet()
            
            // A loan belongs to the collector by cliente_id. Only when cliente_id is null does it
            // fall back to matching on cedula.
            val clientLoans = allLoanEntities.filter { loan ->
                (loan.cliente_id != null && loan.cliente_id in cobroIds) ||
                (loan.cliente_id == null && loan.cedula != null && loan.cedula in cobroCedulas)
            }
            
            // 1. Encontrar la fecha que se marcó (la más reciente que sea estrictamente anterior a hoy)
            val regexFecha = Regex("\"fecha_pago\":\"(\\d{4}-\\d{2}-\\d{2})\"")
            var fechaAMostrar: String? = null
            
            clientLoans.forEach { loan ->
                val cuotasStr = loan.cuotas_list_json ?: return@forEach
                regexFecha.findAll(cuotasStr).forEach { matchResult ->
                    val d = matchResult.groupValues[1]
                    // Lexicographic order equals date order here: month "09" sorts before "10"
                    // because the characters are compared one by one.
                    if (d < todayStr && (fechaAMostrar == null || d > fechaAMostrar!!)) {
                        fechaAMostrar = d
                    }
                }
            }
            
            // If no earlier payment date exists, the route falls back to yesterday's date.
            if (fechaAMostrar == null) {
                val cal = java.util.Calendar.getInstance()
                cal.add(java.util.Calendar.DAY_OF_YEAR, -1)
                fechaAMostrar = sdf.format(cal.time)
            }
            val targetDate = fechaAMostrar!!
            
            // 2. Extraer cedulas y timestamp de esa fecha
            val clientesRuta = mutableListOf<Pair<String, Long>>()
            
            clientLoans.forEach { loan ->
                val cuotasStr = loan.cuotas_list_json ?: return@forEach
                // This cheap substring check skips the Gson parse for loans with no payment on the
                // target date.
                if (!cuotasStr.contains(targetDate)) return@forEach
                
                var cuotas: List<CuotaDto>? = null
                try {
                    cuotas = gson.fromJson<List<CuotaDto>>(
                        cuotasStr,
                        ManualRouteCuotasType().type
                    )
                } catch (e: Exception) {}
                cuotas?.forEach { cuota ->
                    val fechaCuota = cuota.fecha_pago
                    if (fechaCuota != null && fechaCuota.startsWith(targetDate)) {
                        // Time stays 0 when fecha_pago has no clock part or fails to parse. The
                        // stable sort then puts such payments first.
                        var time = 0L
                        try {
                            if (cuota.fecha_pago!!.contains(":")) {
                                val dfCuota = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                                val d = dfCuota.parse(cuota.fecha_pago!!)
                                if (d != null) time = d.time
                            }
                        } catch (e: Exception) {}
                        // Loans with a null cedula add nothing, even when they matched by
                        // cliente_id.
                        loan.cedula?.let { cedula ->
                            clientesRuta.add(Pair(cedula, time))
                        }
                    }
                }
            }
            
            // 3. Ordenar por la hora del pago
            val sortedCedulas = clientesRuta.sortedBy { it.second }
                .map { it.first }
                .distinct()
                
            // 4. Mapear a las entidades de los clientes
            val clientsMap = allClients.associateBy { it.cedula }
            // distinct keeps each cedula's earliest payment. The lookup uses all clients, not just
            // this cobro's, and associateBy keeps the last client for a repeated cedula.
            return sortedCedulas.mapNotNull { cedula -> clientsMap[cedula] }
                .map { it.toDto() }
                
        } catch (e: Exception) {
            // Any failure in the whole rebuild gives an empty route.
            return emptyList()
        }
    }

    /*
     * Records client visits offline-first: the client is marked paid in the local Room database and a
     * pending transaction is queued before any network work. A background sync then starts only when
     * TokenStore holds a sid. The class also uploads a profile photo as a multipart request and holds
     * helpers that parse money strings and compare date strings against today, a settlement time or a
     * week start. The local writes must succeed before sync is attempted, and a sync failure never
     * changes the returned result.
     */

    // Record visit (offline-first + backend sync)
    suspend fun recordVisit(clienteId: Int, motivo: String?, comentario: String?, lat: Double?, lng: Double?): Result<Boolean> {
        // Both the paid-status update and the queue insert sit inside this try, so any local
        // failure returns before the sync step runs.
        try {
            // 1. Mark client as paid locally immediately
            database.clientDao().updateClientPaidStatusById(clienteId, true)
            // 2. Queue for background sync (Essential)
            try {
                // Missing coordinates are stored as 0.0, so the payload always carries numeric lat
                // and lng.
                val payload = mapOf(
                    "cliente_id" to clienteId,
                    "motivo" to motivo,
                    "comentario" to comentario,
                    "lat" to (lat ?: 0.0),
                    "lng" to (lng ?: 0.0)
                )
                // The queued row keeps the type tag and the Gson-serialized payload in the
                // database, so the visit outlives this call even if the sync below never runs.
                database.pendingTransactionDao().insert(
                     PendingTransactionEntity(
                         type = "RECORD_VISIT",
                         payload = gson.toJson(payload)
                     )
                )
            } catch (queueError: Exception) {
                queueError.printStackTrace()
                // This failure is returned after the paid flag was already set above, and that
                // update is not undone.
                return Result.failure(queueError)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return Result.failure(e)
        }
        
            // This try only covers starting the coroutine. It runs in GlobalScope on IO, so
            // recordVisit returns without waiting, and errors thrown inside
            // syncPendingTransactions are not caught here.
            try {
                // 3. Trigger sync immediate (best-effort)
                tokenStore.getSid()?.let { sid ->
                    kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        syncPendingTransactions(sid)
                    }
                }
            } catch (syncError: Exception) {
                syncError.printStackTrace()
                // Don't fail if sync setup fails
            }

        // Success means the local writes finished, not that the backend received the visit.
        return Result.success(true)
    }

    suspend fun uploadProfilePhoto(imageFile: File): Result<Boolean> {
        return try {
            val requestFile = imageFile.asRequestBody("image/*".toMediaTypeOrNull())
            val body = MultipartBody.Part.createFormData("foto", imageFile.name, requestFile)
            
            val response = ApiService.api.uploadProfilePhoto(body)
            // A successful status alone is not enough: the body's success flag must be true, so a
            // null body counts as failure.
            if (response.isSuccessful && response.body()?.success == true) {
                Result.success(true)
            } else {
                Result.failure(Exception(response.message()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    companion object {
        // Shared by every ClientsRepository instance, so syncPendingTransactions passes never overlap.
        private val pendingQueueLock = Mutex()
        
        /**
         * Lowercases and drops hyphens and spaces, so "Al-Dia Hoy" becomes "aldiahoy" and null
         * becomes "".
         */
        fun resultsNormalize(raw: String?): String = raw?.lowercase()?.replace("-", "")?.replace(" ", "") ?: ""
        fun resultsParseMoney(s: String?): Double {
            if (s.isNullOrEmpty()) return 0.0
            return try {
                // Only commas become dots, so "1500,5" gives 1500.5, while a string with two dots,
                // such as "1.500,50", fails to parse and gives 0.0.
                s.replace(",", ".").toDouble()
            } catch (e: Exception) { 0.0 }
        }
        
        fun resultsIsDateToday(today: String?, dateStr: String?): Boolean {
            if (dateStr.isNullOrEmpty()) return false
            // A string that begins with today, such as today's date followed by a time, matches
            // without parsing.
            if (dateStr.startsWith(today!!)) return true
            // Try normalized comparison just in case
            try {
                // The fallback parses both strings as yyyy-MM-dd and compares the resulting
                // midnight instants. parse(String) ignores trailing text after the date.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                val d1 = sdf.parse(dateStr)
                val d2 = sdf.parse(today)
                return d1 != null && d2 != null && d1.time == d2.time
            } catch (e: Exception) {
                return false
            }
        }
        
        fun resultsIsAfterLiquidada(liquidadaMs: Long, dateStr: String?): Boolean {
             // A zero value means no settlement time, so every entry is kept.
             if (liquidadaMs == 0L) return true
             if (dateStr.isNullOrEmpty()) return true // keep when no date
             try {
                 // The pattern is chosen by whether a colon is present. A date-only string parses
                 // to local midnight and must be strictly later than the settlement instant.
                 val format = if (dateStr.contains(":")) java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                              else java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                 val d = format.parse(dateStr)
                 return d != null && d.time > liquidadaMs
             } catch (e: Exception) {
                 // Unparsable dates are kept, the same as empty ones.
                 return true
             }
        }
        
        private fun isDateInCurrentWeek(weekStart: Long, dateStr: String?): Boolean {
            if (dateStr.isNullOrEmpty()) return false
            try {
                val sdfFull = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val sdfDateOnly = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val date = if (dateStr.contains(":")) sdfFull.parse(dateStr) else sdfDateOnly.parse(dateStr)
                // The week start is inclusive. Empty or unparsable dates return false here, the
                // opposite of resultsIsAfterLiquidada.
                return date != null && date.time >= weekStart
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Parses money strings that may use various formats:
     * - Colombian format: "1.000.000,50" (dots for thousands, comma for decimal)
     * - US format: "1,000,000.50" (commas for thousands, dot for decimal)
     * - Plain number: "1000000"
     * - With currency symbol: "$1,000,000"
     */
    private fun parseMoneyGlobal(value: String?): Double {
        if (value.isNullOrEmpty()) return 0.0
        return try {
            // Everything except digits, dots, commas and minus is stripped, so "$1,000,000"
            // becomes "1,000,000".
            var clean = value.replace(Regex("[^0-9.,-]"), "")
            if (clean.isEmpty()) return 0.0
            val hasDot = clean.contains('.')
            val hasComma = clean.contains(',')
            if (hasDot && hasComma) {
                // The separator that appears last is the decimal one
                clean = if (clean.lastIndexOf(',') > clean.lastIndexOf('.')) {
                    clean.replace(".", "").replace(",", ".")
                } else {
                    clean.replace(",", "")
                }
            } else if (hasComma) {
                // A single comma followed by two digits is taken as the decimal separator
                val parts = clean.split(',')
                // "1500,50" becomes 1500.5, while "1,000" has three digits after the comma and
                // becomes 1000.
                clean = if (parts.size == 2 && parts.last().length == 2) {
                    clean.replace(",", ".")
                } else {
                    clean.replace(",", "")
                }
            }
            clean.toDoubleOrNull() ?: 0.0
        } catch (e: Exception) {
            e.printStackTrace()
            0.0
        }
    }

    private fun generateOfflineCuotasJson(
        loanId: Int,
        startDateStr: String,
        totalCuotas: Int,
        valorCuotaVal: Double
    ): String? {
        // Returns null when the count or the installment value is not positive.
        if (totalCuotas <= 0 || valorCuotaVal <= 0) return null
        
        try {
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val calendar = java.util.Calendar.getInstance()
            
            // Parse start date or default to today
            try {
                // If the start date cannot be parsed, the calendar keeps the current time.
                sdf.parse(startDateStr)?.let { calendar.time = it }
            } catch (e: Exception) {
                // Use today if parse fails
            }
            
            val list = mutableListOf<CuotaDto>()
            // One installment is made per consecutive day. Loan 7, installment 3 gets the id 7003.
            for (i in 1..totalCuotas) {
                val dateStr = sdf.format(calendar.time)
                
                // Local id derived from the loan id and the installment number
                list.add(CuotaDto(
                    id = loanId * 1000 + i,
                    numero_cuota = i,
                    fecha_vencimiento = dateStr,
                    estado = "pendiente",
                    monto_pagado = "0",
                    fecha_pago = null
                ))
                calendar.add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            // Returns a JSON array of the installments, or null on any failure.
            return gson.toJson(list)
        } catch (e: Exception) {
            return null
        }
    }

    /*
     * Pulls changed clients and loans from the remote API and reconciles them into the local Room
     * database. It also stores the sync bookmarks (last timestamp and ETag), cash figures, currency
     * and route details in TokenStore. syncClients is the single entry point: it pushes pending local
     * transactions, sends a conditional request and, on a fresh body, applies deletions, upserts and
     * pruning first for clients and then for loans. When a first sync returns no loan list, it
     * requests each client's loans concurrently and prunes against what comes back. All of it runs on
     * Dispatchers.IO, and exceptions reaching the outer catch become Result.failure.
     */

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
                val lastLiquidadaLocal = tokenStore.ultimaLiquidadaFlow.first()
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
                        (tokenStore.getCobroId() ?: 0)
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
                    (tokenStore.getCobroId() ?: 0)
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
                        (tokenStore.getCobroId() ?: 0)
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
            val cobroId = body.clientes?.firstOrNull()?.cobro_id ?: tokenStore.getCobroId() ?: 0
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

    /*
     * Synchronizes the collector's session state with the server. The light sync first tries to push
     * pending transactions, ignoring any failure. It then fetches the detail for the stored cobro id,
     * publishes it to an in-memory state flow, and refreshes the cached cash box and currency symbol.
     * Finally it syncs clients. Failures come back as Result.failure instead of being thrown.
     */

    suspend fun syncLight(): Result<Unit> = withContext(Dispatchers.IO) {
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

            val cobroId = (tokenStore.getCobroId() ?: 0)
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

            syncClients()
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

    /*
     * Replays a local queue of offline operations against the remote API and reconciles local loan
     * rows with the results. The single entry point reads active pending transactions from the
     * database and decodes each JSON payload into a map with Gson. It then dispatches on the
     * transaction type to the matching ApiService call. Each outcome is written back to the queue
     * table: accepted or permanently rejected entries are deleted, while failed ones are rewritten
     * with a retry count, error text and attempt time. Server loan ids and "not found" replies also
     * reach the loan table through inserts and soft deletes.
     */

    // Pushes queued offline transactions to the server. Entries that succeed are removed,
    // the others keep their retry count and last error for the next run.
    suspend fun syncPendingTransactions(sidParam: String? = null) {
        // All database and network work runs on the IO dispatcher, and the function suspends until
        // the whole queue pass is done. One pass runs at a time in the process: a pass that waited
        // reads the queue the one before it left, so no entry is sent twice. A pass once started
        // is not cancelled with its caller (e.g. Home's sync as Home closes): a request the server
        // took always ends its entry.
        pendingQueueLock.withLock { withContext(Dispatchers.IO + NonCancellable) {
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
                                        clienteId = clienteId,
                                        cobroId = cobroId,
                                        monto = valor,
                                        interes = interes,
                                        cuotas = cuotas,
                                        detalle = detalle,
                                        fechaInicio = fechaInicio.orEmpty(),
                                        codigoPrestamo = codigo.orEmpty()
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
                                                cliente = clientName,
                                                negocio = client?.negocio,
                                                telefono = client?.telefono,
                                                direccion = client?.direccion,
                                                fecha_prestamo = fecha,
                                                fecha_terminar = null,
                                                monto = valor.toString(),
                                                cuotas = cuotas,
                                                interes = interes.toString(),
                                                valor_cuota = null,
                                                abonos = "0",
                                                deuda = null,
                                                dias_atraso = null,
                                                lat = null,
                                                lng = null,
                                                total_multas = "0",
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
                                val response = ApiService.api.recordVisit(sid, clientId, motivo, comentario ?: "", lat, lng)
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
                                        apellido = map["apellido"] as? String ?: "",
                                        cedula = map["cedula"] as? String ?: "",
                                        negocio = map["negocio"] as? String ?: "",
                                        telefono = map["telefono"] as? String ?: "",
                                        direccion = map["direccion"] as? String ?: "",
                                        nombreFiador = map["nombre_fiador"] as? String ?: "",
                                        telefonoFiador = map["telefono_fiador"] as? String ?: "",
                                        lat = (map["lat"] as? Number)?.toDouble(),
                                        lng = (map["lng"] as? Number)?.toDouble(),
                                        codigoUnico = map["codigo_unico"] as? String ?: ""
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
                                    id = clientId,
                                    cobroId = cId,
                                    nombre = name,
                                    apellido = map["apellido"] as? String ?: "",
                                    cedula = map["cedula"] as? String ?: "",
                                    negocio = map["negocio"] as? String ?: "",
                                    telefono = map["telefono"] as? String ?: "",
                                    direccion = map["direccion"] as? String ?: "",
                                    nombreFiador = map["nombre_fiador"] as? String ?: "",
                                    telefonoFiador = map["telefono_fiador"] as? String ?: "",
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
        } }
    }

    /*
     * Edits clients and loads their accounts through the remote API, using the local database as both
     * a cache and an offline queue. Both methods first read the session id from tokenStore and return
     * every outcome as a Result instead of throwing. updateClient sends the edit to the server and
     * then copies it into the stored client row. If the network call fails with an IOException, it
     * saves the edit as a pending transaction and still reports success. loadClientAccounts prefers
     * the server's answer and falls back to locally stored accounts when the session, the HTTP call or
     * the response body fails.
     */
    /**
     * The fields id, cobro_id and cedula always come from cliente, not from data, so this method
     * cannot change a client's identity.
     */
    suspend fun updateClient(data: ClientEditData, cliente: ClienteDto): Result<String> {
        return try {
            // A missing session throws here, and because this is not an IOException the outer
            // catch reports a failure instead of queuing the edit offline.
            val sid = tokenStore.getSid() ?: throw IllegalStateException("No hay sesión activa")
            val resp = ApiService.api.updateClient(
                sid = sid,
                id = cliente.id,
                cobroId = cliente.cobro_id,
                nombre = data.nombre,
                apellido = data.apellido ?: "",
                cedula = cliente.cedula ?: "",
                negocio = data.negocio ?: "",
                telefono = data.telefono ?: "",
                direccion = data.direccion ?: "",
                nombreFiador = data.nombreFiador ?: "",
                telefonoFiador = data.telefonoFiador ?: "",
                lat = data.lat,
                lng = data.lng
            )

            if (!resp.isSuccessful) return Result.failure(handleError(resp))
            val body = resp.body()
            // A status of "pending" counts as success just like "ok", while a null body or any
            // other status is a failure.
            val success = body?.status == "ok" || body?.status == "pending"
            if (success) {
                try {
                    val clientDao = database.clientDao()
                    // Only a client that is already stored locally gets refreshed, and if none
                    // exists no local row is created.
                    val localClient = clientDao.getClientById(cliente.id)
                    if (localClient != null) {
                        // nombre is always overwritten, but any other field left null by the edit
                        // keeps its stored value; for example, a null telefono over a stored 555
                        // stays 555.
                        clientDao.insert(localClient.copy(
                            nombre = data.nombre,
                            apellido = data.apellido ?: localClient.apellido,
                            negocio = data.negocio ?: localClient.negocio,
                            telefono = data.telefono ?: localClient.telefono,
                            direccion = data.direccion ?: localClient.direccion,
                            nombre_fiador = data.nombreFiador ?: localClient.nombre_fiador,
                            telefono_fiador = data.telefonoFiador ?: localClient.telefono_fiador,
                            lat = data.lat ?: localClient.lat,
                            lng = data.lng ?: localClient.lng
                        ))
                    }
                } catch (e: Exception) {
                    // A failed local write is only printed and does not change the success
                    // returned from the server.
                    e.printStackTrace()
                }
            }
            // On failure, the server's error text is preferred over msg, and the fixed text is
            // used only when both are null.
            val msg = body?.error ?: body?.msg ?: "Error al guardar"
            if (success) Result.success(body?.msg ?: "Solicitud enviada exitosamente.") else Result.failure(IllegalStateException(msg))
        } catch (e: Exception) {
            if (e is IOException) {
                // Without a connection the update is queued as a pending transaction
                val pendingData = mapOf(
                    "id" to cliente.id,
                    "cobro_id" to cliente.cobro_id,
                    "nombre" to data.nombre,
                    "apellido" to data.apellido,
                    "cedula" to cliente.cedula,
                    "negocio" to data.negocio,
                    "telefono" to data.telefono,
                    "direccion" to data.direccion,
                    "nombre_fiador" to data.nombreFiador,
                    "telefono_fiador" to data.telefonoFiador,
                    "lat" to data.lat,
                    "lng" to data.lng
                )
                // The JSON keys use the server's field names, and on this offline path the stored
                // client row is not updated.
                val pt = PendingTransactionEntity(type = "UPDATE_CLIENT", payload = gson.toJson(pendingData))
                database.pendingTransactionDao().insert(pt)
                Result.success("Guardado localmente (Offline)")
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * Every failure except a non-IO exception tries the locally stored accounts first, so cached
     * data can hide server errors.
     */
    suspend fun loadClientAccounts(clienteId: Int): Result<ClienteCuentasResponse> {
        Log.d("ClientsRepository", "loadClientAccounts: $clienteId")
        return try {
            val sid = tokenStore.getSid()
            // Without a session no network call is made, and only local accounts can be returned.
            if (sid == null) {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) return Result.success(local)
                return Result.failure(IllegalStateException("No hay sesión activa"))
            }
            
            val resp = ApiService.api.clientAccounts(sid, clienteId)
            if (resp.isSuccessful) {
                val body = resp.body()
                // A successful HTTP response still counts as a failure when the body is null or
                // its success flag is false.
                if (body != null && body.success) {
                    Result.success(body)
                } else {
                    val local = getLocalClientAccounts(clienteId)
                    if (local != null) Result.success(local) else Result.failure(IllegalStateException(body?.error ?: "Error al cargar cuentas"))
                }
            } else {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) Result.success(local) else Result.failure(handleError(resp))
            }
        } catch (e: Exception) {
            if (e is IOException) {
                val local = getLocalClientAccounts(clienteId)
                if (local != null) Result.success(local) else Result.failure(e)
            } else {
                // Exceptions other than IOException skip the local fallback entirely.
                Result.failure(e)
            }
        }
    }

    /*
     * Builds a client's accounts summary from the local Room database, in the same response shape the
     * remote API uses. It runs in a fixed order: load the client, filter and de-duplicate its loans,
     * classify each loan, then delete voided loans from Room. Pending ADD_LOAN transactions decide
     * which local-only loans still appear.
     */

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
                // The DAO call blocks, so it runs off the caller's (main) thread.
                val pendings = withContext(Dispatchers.IO) { database.pendingTransactionDao().getActivePendingTransactions() }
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
                    fecha = loan.fecha_prestamo ?: "",
                    monto = loan.monto,
                    saldo = loan.deuda,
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
                cupo_limite = finalMontoMaximo,
                activos = activos,
                anteriores = inactivos,
                null
            )
            return response
    }

    /*
     * Loads loan detail from the remote API and mirrors it into the local Room-backed loan table,
     * which serves as the offline fallback. A session id from the token store gates every remote call.
     * Server data decides whether the local row is removed, soft-deleted or overwritten, and the local
     * row is then read whenever the remote path yields nothing.
     */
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

    /*
     * Records payment of selected installments of a loan offline-first. confirmCuotas works out an
     * amount and loan code from the locally stored loan and applies the payment to local data first,
     * so the screens reflect it at once. It then queues a JSON payload as a pending transaction and
     * starts a background sync only when a session id is available. updateLocalLoanWithConfirmedCuotas
     * rewrites the loan's stored installment JSON, remaining debt and status, flags the client as paid
     * and adjusts the local summary.
     */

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
                                                    payload = payload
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
                                                    monto_pagado = String.format(Locale.US, "%.2f", valorCuota),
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

    /*
     * Sends fines and payments on loans for the current session and keeps a local queue of pending
     * operations for later sending. addMulta calls the API first and queues the operation only when
     * the call throws an IOException. addAbono always works locally first: it calls
     * updateLocalLoanWithAbono, adjusts the daily summary held in apiDetailsFlow, and queues the
     * payment. It then starts a background client refresh without waiting for it.
     */
    // ==================== MULTAS ====================

    suspend fun addMulta(prestamoId: Int, monto: Double, detalle: String?): Result<String> {
        return try {
            // A missing sid fails at once, before any network call, and nothing is queued.
            val sid = tokenStore.getSid() ?: return Result.failure(IllegalStateException("No hay sesión activa"))
            val response = ApiService.api.addMulta(sid, prestamoId, monto, detalle ?: "")
            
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
                    type = "ADD_MULTA",
                    payload = gson.toJson(payload)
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
                type = "ADD_ABONO",
                payload = gson.toJson(payloadMap)
            )
            database.pendingTransactionDao().insert(op)
            
            // 3. ACTUALIZACIÓN EN SEGUNDO PLANO
            try {
                val sid = tokenStore.getSid()
                if (sid != null) {
                    // This is fire-and-forget on GlobalScope: syncClients pushes the queue and
                    // then refreshes clients and loans. Errors are swallowed, and the queued
                    // operation stays in the database.
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            syncClients()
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

    /*
     * Updates a locally stored loan after a payment, fetches a client's credit limit from the remote
     * API, and builds random client and loan codes. The payment routine reads the loan row, decodes
     * its quota and payment-history JSON with Gson, and settles whole quotas oldest first. It writes
     * the loan back and then flags the client as paid. The limit lookup needs a session id from
     * TokenStore before calling ApiService, and turns every outcome into a Result.
     */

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

    /*
     * Creates a client by calling the remote API and, on success, mirrors the new client into the
     * local Room database. If the call fails with an IOException, it serializes the request as an
     * ADD_CLIENT pending transaction for later sync and stores a provisional client with a negative
     * id. The session id and route id come from the token store. The result is the server id, the
     * provisional id, or 0.
     */
    // Adds a client on the server; on a network failure it queues the request and stores the client locally.
    suspend fun addClient(
        cobroId: Int,
        nombre: String,
        apellido: String,
        cedula: String?,
        negocio: String?,
        telefono: String?,
        direccion: String?,
        nombreFiador: String?,
        telefonoFiador: String?,
        lat: Double?,
        lng: Double?,
        codigoUnico: String?
    ): Result<Int> {
        return try {
            // The return here leaves the whole function, so no request is sent and nothing is
            // queued when there is no session.
            val sid = tokenStore.getSid() ?: return Result.failure(IllegalStateException("No hay sesión activa"))

            // A cobroId of 0 means "not given": the token store's id is used instead, and if that
            // is also 0 the call fails before any network work.
            val finalCobroId = if (cobroId != 0) cobroId else (tokenStore.getCobroId() ?: 0)
            if (finalCobroId == 0) {
                return Result.failure(IllegalStateException("No se pudo identificar el Cobro (Ruta). Intente sincronizar o reiniciar sesión."))
            }

            // The code sent with the request is the caller's code if given, otherwise a newly
            // generated one.
            val code = codigoUnico ?: generateUniqueClientCode()

            val response = ApiService.api.addClient(
                sid = sid,
                cobroId = finalCobroId,
                nombre = nombre,
                apellido = apellido,
                cedula = cedula ?: "",
                negocio = negocio ?: "",
                telefono = telefono ?: "",
                direccion = direccion ?: "",
                nombreFiador = nombreFiador ?: "",
                telefonoFiador = telefonoFiador ?: "",
                lat = lat,
                lng = lng,
                codigoUnico = code
            )

            if (response.isSuccessful) {
                val body = response.body()
                // A 2xx response can still fail: only a body whose status is "ok" counts as
                // success, and any other body's error text becomes the failure message.
                if (body?.status == "ok") {
                    // A missing id in the reply becomes 0. The local insert is then skipped, but
                    // the call still succeeds with 0.
                    val clientId = body.id ?: 0
                    // The code returned by the server takes precedence over the one that was sent.
                    val finalCode = body.codigo_unico ?: code
                    // Persistir en Room
                    if (clientId != 0) {
                        try {
                            val client = ClientEntity(
                                id = clientId,
                                codigo_unico = finalCode,
                                cedula = cedula,
                                nombre = nombre,
                                apellido = apellido,
                                negocio = negocio,
                                telefono = telefono,
                                direccion = direccion,
                                nombre_fiador = nombreFiador,
                                telefono_fiador = telefonoFiador,
                                direccion_fiador = null,
                                foto = null,
                                lat = lat,
                                lng = lng,
                                cobro_id = finalCobroId,
                                nombre_cobro = null,
                                has_active_loan = false
                            )
                            // A failed local insert is only printed. The client already exists on
                            // the server, so success is still returned.
                            database.clientDao().insert(client)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    Result.success(clientId)
                } else {
                    val errorMsg = body?.error ?: "Error al agregar cliente"
                    Result.failure(IllegalStateException(errorMsg))
                }
            } else {
                Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }
        } catch (e: IOException) {
            // Error de RED → Guardar localmente para sync posterior
            val safeCobroId = if (cobroId == 0) {
                try {
                    (tokenStore.getCobroId() ?: 0)
                } catch (e2: Exception) {
                    0
                }
            } else cobroId
            // A new code is generated here if none was given. The value from the try block is out
            // of scope, so it may differ from the code that was sent.
            val code = codigoUnico ?: generateUniqueClientCode()

            // Null lat and lng are written as 0.0 in the queued payload, while the provisional
            // entity keeps them null.
            val payloadMap = mapOf<String, Any?>(
                "cobro_id" to safeCobroId,
                "nombre" to nombre,
                "apellido" to apellido,
                "cedula" to cedula,
                "negocio" to negocio,
                "telefono" to telefono,
                "direccion" to direccion,
                "nombre_fiador" to nombreFiador,
                "telefono_fiador" to telefonoFiador,
                "lat" to (lat ?: 0.0),
                "lng" to (lng ?: 0.0),
                "codigo_unico" to code
            )
            val payloadJson = gson.toJson(payloadMap)

            val entry = PendingTransactionEntity(
                type = "ADD_CLIENT",
                payload = payloadJson
            )
            // Queuing happens before the local save. An exception thrown here escapes the
            // function, because the later catch does not cover a catch block.
            database.pendingTransactionDao().insert(entry)

            // Guardado local de emergencia
            try {
                // Temporary ids are negative so they never collide with server ids
                val tempId = -((System.currentTimeMillis() % Int.MAX_VALUE).toInt() + 1)
                // If the current millis modulo Int.MAX_VALUE is 5000, the temporary id is -5001.
                // The result always lies between -1 and -Int.MAX_VALUE.
                val emergencyClient = ClientEntity(
                    id = tempId,
                    codigo_unico = code,
                    cedula = cedula,
                    nombre = nombre,
                    apellido = apellido,
                    negocio = negocio,
                    telefono = telefono,
                    direccion = direccion,
                    nombre_fiador = nombreFiador,
                    telefono_fiador = telefonoFiador,
                    direccion_fiador = null,
                    foto = null,
                    lat = lat,
                    lng = lng,
                    cobro_id = safeCobroId,
                    nombre_cobro = "Pendiente",
                    has_active_loan = false
                )
                database.clientDao().insert(emergencyClient)
                Result.success(tempId)
            } catch (e2: Exception) {
                // The request is still queued, so this returns success with 0 even though no local
                // row was stored.
                Result.success(0)
            }
        } catch (e: Exception) {
            // Any other exception, including ones thrown before the request is sent, is returned
            // as a failure and nothing is queued.
            Result.failure(e)
        }
    }

    /*
     * Creates loans for clients, first trying the backend and falling back to an offline queue.
     * addLoan reads the session and cobro id from TokenStore and the client row from Room, then posts
     * the loan through ApiService. When the server returns an id, the loan is copied into the local
     * loan table so the UI can show it at once. When the call cannot be made or throws, the request is
     * serialized with Gson into a pending ADD_LOAN transaction. A provisional loan with a negative id
     * is then stored, and a one-time SyncWorker is enqueued to replay the queue once the device is
     * connected.
     */

    /**
     * Returns the server id after an online insert, or failure for an HTTP error or a non-ok body.
     * It returns success(0) both when the server accepts without an id and when the loan was only
     * queued offline.
     */
    suspend fun addLoan(
        clienteId: Int,
        cobroId: Int,
        valor: Double,
        interes: Double,
        cuotas: Int,
        detalle: String? = null,
        fechaInicio: String? = null,
        codigoPrestamo: String? = null
    ): Result<Int> {
        // Obtenemos cobro_id si no fue proporcionado
        var effectiveCobroId = if (cobroId != 0) cobroId else {
            // A zero cobroId means not given, so the stored one is used. If none is stored or
            // reading fails, it stays 0, which forces the offline path below.
            try { tokenStore.getCobroId() ?: cobroId } catch (_: Exception) { cobroId }
        }

        var codigo = codigoPrestamo
        var clientEntity: ClientEntity? = null

        // 1. Intentar online (Backend real)
        val serverLoanId: Int? = try {
            // The client row is read first so its codigo_unico can seed the loan code and its
            // contact fields can fill the local copy. The code is set before the session check, so
            // the offline payload carries the same code.
            clientEntity = database.clientDao().getClientById(clienteId)

            // Generar código interno y persistente
            codigo = codigo ?: generateUniqueLoanCode(clientEntity?.codigo_unico)

            val sid = tokenStore.getSid()
            // Throwing here is caught at the end of this block and becomes null, which routes to
            // the offline fallback.
            if (sid == null || effectiveCobroId == 0) throw IOException("Offline or missing session/cobro")

            val response = ApiService.api.addLoan(
                sid = sid,
                clienteId = clienteId,
                cobroId = effectiveCobroId,
                monto = valor,
                interes = interes,
                cuotas = cuotas,
                detalle = detalle.orEmpty(),
                fechaInicio = fechaInicio.orEmpty(),
                codigoPrestamo = codigo.orEmpty()
            )

            // These returns leave the function directly rather than reaching the catch, so a
            // server rejection is reported as failure and nothing is queued.
            if (!response.isSuccessful) {
                return Result.failure(IllegalStateException("Error HTTP ${response.code()}"))
            }
            val body = response.body()
            if (body != null && body.status == "ok") {
                body.id ?: 0
            } else {
                val errorMsg = body?.error ?: "Error al agregar préstamo"
                return Result.failure(IllegalStateException(errorMsg))
            }
        } catch (e: Exception) {
            // Any exception, including network errors and the missing-session IOException, yields
            // null and sends control to the offline branch.
            null
        }

        // 2. Si el Backend respondió, guardar en Room para UI inmediata
        if (serverLoanId != null) {
            // An ok response without an id is reported as success(0) and no local row is stored.
            if (serverLoanId == 0) return Result.success(0)
            
            try {
                // Insertar localmente
                 val fechaHoy = fechaInicio ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                
                // Cálculo de cuotas para la UI
                val totalMonto = valor * (1 + (interes / 100.0))
                // Example: valor 1000 with interes 20 gives totalMonto 1200. With 12 cuotas each
                // is 100, while cuotas 0 leaves the whole 1200 as one installment.
                val valCta = if (cuotas > 0) totalMonto / cuotas else totalMonto
                
                val localLoan = LoanEntity(
                    id = serverLoanId,
                    cliente_id = clienteId,
                    cobro_id = effectiveCobroId,
                    codigo_prestamo = codigo,
                    cedula = clientEntity?.cedula,
                    cliente = clientEntity?.let { "${it.nombre ?: ""} ${it.apellido ?: ""}".trim() } ?: "Cliente",
                    negocio = clientEntity?.negocio,
                    telefono = clientEntity?.telefono,
                    direccion = clientEntity?.direccion,
                    fecha_prestamo = fechaHoy,
                    estado = "activo",
                    monto = valor.toString(),
                    interes = interes.toString(),
                    cuotas = cuotas,
                    valor_cuota = valCta.toString(),
                    cuotas_list_json = null,
                    abonos = "0",
                    deuda = totalMonto.toString()
                )
                // A failure to copy the loan locally is only printed, because the server already
                // accepted it and the result still carries its id.
                database.loanDao().insert(localLoan)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return Result.success(serverLoanId)
        }

        // 3. Fallback offline
        effectiveCobroId = cobroId
        // The cobro id is resolved again from the caller's value, with the stored one used when
        // that value is 0.
        if (effectiveCobroId == 0) {
            try { effectiveCobroId = tokenStore.getCobroId() ?: effectiveCobroId } catch (_: Exception) {}
        }
        
        val payloadMap = mapOf(
            "cliente_id" to clienteId,
            "cobro_id" to effectiveCobroId,
            "valor" to valor,
            "interes" to interes,
            "cuotas" to cuotas,
            "detalle" to detalle,
            "fecha_inicio" to fechaInicio,
            "codigo_prestamo" to codigo
        )
        val payloadJson = gson.toJson(payloadMap)

        // A failed insert into the queue is swallowed, and the method still stores the local copy,
        // schedules the sync and returns success.
        try {
            val pending = PendingTransactionEntity(
                type = "ADD_LOAN",
                payload = payloadJson
            )
            database.pendingTransactionDao().insert(pending)
        } catch (_: Exception) { }

        // 4. Insertar localmente como reflejo Offline temporalmente
        try {
            val c = database.clientDao().getClientById(clienteId)
            val fechaHoy = fechaInicio ?: SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            
             val totalMonto = valor * (1 + (interes / 100.0))
             val vCta = if (cuotas > 0) totalMonto / cuotas else totalMonto
            
            // Negated seconds since the epoch keep offline ids below zero. For example,
            // 1700000000000 ms becomes -1700000000.
            val tempId = -(System.currentTimeMillis() / 1000).toInt() // Generador ID negativo offline
            val offlineCuotasJson = generateOfflineCuotasJson(tempId, fechaHoy, cuotas, vCta)
            
            val localLoan = LoanEntity(
                id = tempId,
                cliente_id = clienteId,
                cobro_id = effectiveCobroId,
                codigo_prestamo = codigo,
                cedula = c?.cedula,
                cliente = c?.let { "${it.nombre ?: ""} ${it.apellido ?: ""}".trim() } ?: "Cliente",
                negocio = c?.negocio,
                telefono = c?.telefono,
                direccion = c?.direccion,
                fecha_prestamo = fechaHoy,
                estado = "activo",
                monto = valor.toString(),
                interes = interes.toString(),
                cuotas = cuotas,
                valor_cuota = vCta.toString(),
                cuotas_list_json = offlineCuotasJson,
                abonos = "0",
                deuda = totalMonto.toString(),
                is_temporary = true
            )
            // This provisional row, unlike the online copy, carries generated installment details
            // in cuotas_list_json.
            database.loanDao().insert(localLoan)
        } catch (e: Exception) {}


        // 5. Disparar SyncWorker With NETWORK constraint
        try {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(constraints)
                .build()

            // REPLACE cancels any still-pending work named SyncPendingNow and enqueues this
            // request. Repeated offline adds therefore leave a single queued sync, which waits for
            // a CONNECTED network.
            WorkManager.getInstance(tokenStore.context)
                .enqueueUniqueWork("SyncPendingNow", ExistingWorkPolicy.REPLACE, syncRequest)
        } catch (_: Exception) { }

        // Zero here means the loan was queued locally and its server id is not yet known.
        return Result.success(0)
    }

}
