/*
 * Builds reactive, merged views of the current collector's local client, loan and
 * pending-transaction data. The public clients flow recomputes whenever the client, loan or
 * pending tables, the collector id or the last-sync time change. It filters clients to the
 * collector and derives active-debt and paid-today flags from each loan's stored JSON and from
 * today's pending payments. It then merges duplicate client rows and appends clients added
 * offline. A private flow packs twelve inputs into LiquidationDataWrapper for calculateResults,
 * and several settings are re-exposed straight from TokenStore.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine

/**
 * Holds no cached lists of its own; every exposed value is a cold Flow derived from the database
 * DAOs and TokenStore.
 */
class ClientsRepository(
    private val tokenStore: TokenStore,
    private val database: AppDatabase
) {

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
    
    // Pending Transactions
    val pendingTransactions = database.pendingTransactionDao().getAllPendingTransactionsFlow()
    
    // Inputs of the liquidation results, combined into one flow
    private val results: Flow<ResultsData> = combine(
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
            ultimaLiquidada = args[9] as Long,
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
        val ultimaLiquidada: Long,
        val currencySymbol: String,
        val currencyCode: String
    )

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
                val isFromCobroIdDiva = (loan.cliente_id != null && loan.cliente_id in localClientIdsFiltered) || (loan.cliente_id == null && loan.cedula != null && loan.cedula in localClientCedulasFiltered)
                // A loan with no cobro_id, or with cobro_id 0, matches any collector.
                val matchesCobroId = (cobroId == 0 || loan.cobro_id == null || loan.cobro_id == 0 || loan.cobro_id == cobroId)
                val loanBelongsToOperator = isFromCobroIdDiva && matchesCobroId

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
                        if (targetCobroId == cobroId || cobroId == 0) {
                            val negocioVal = p["negocio"] as? String
                            // Offline clients are appended after the merged list, so they are not
                            // grouped or deduplicated against stored clients by cedula.
                            localNewClients.add(ClienteDto(
                                id = -tx.id, // negative ID to differentiate and avoid collision
                                cedula = p["cedula"] as? String,
                                nombre = p["nombre"] as? String,
                                apellido = p["apellido"] as? String,
                                empresa = negocioVal,
                                telefono = p["telefono"] as? String,
                                direccion = p["direccion"] as? String,
                                referencia_nombre = p["nombre_fiador"] as? String,
                                referencia_telefono = p["telefono_fiador"] as? String,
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
                val hasActiveLoanFromHelper = client.has_active_loan || (client.id in debtorClientIds) || 
                                              (client.cedula != null && client.cedula in debtorCedulas)

                // toDto supplies every other field, and copy overrides just the two derived flags.
                client.toDto().copy(
                    ha_pagado_hoy = finalIsPaidToday,
                    has_active_loan = hasActiveLoanFromHelper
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
}
