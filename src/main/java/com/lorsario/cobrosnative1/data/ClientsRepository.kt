/*
 * Exposes stored collection data as flows, each reading a DAO query and mapping rows into DTOs or
 * plain values, with defaults when a row or field is missing. Nothing is fetched here; each value
 * follows what its DAO flow emits.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

// Repository for client data, cobro details, currency settings, sync state and
// pending transactions.
class ClientsRepository(context: Context) {

    val database = AppDatabase.getInstance(context)
    /**
     * Built from the application context so the store does not keep a reference to the caller's
     * context.
     */
    private val tokenStore = TokenStore(context.applicationContext)
    val gson = Gson()
    private val apiDetailsFlow = MutableStateFlow<CobroDetalleData?>(null)

    /**
     * Typed as Flow, so this reference cannot change the fixed starting values.
     */
    private val results: Flow<ResultsData> = MutableStateFlow(
        ResultsData("100", "0", "0")
    )

    /**
     * Copies each entity field by field into a ClienteDto in the DAO's order; an empty table gives
     * an empty list.
     */
    val clients: Flow<List<ClienteDto>> = database.clienteDao().observeAll().map { entities ->
        entities.map { entity -> ClienteDto(entity.id, entity.nombre, entity.monto, entity.fecha, entity.vencido) }
    }

    val lastSync: Flow<Long?> = database.syncDao().observeLastSync().map { meta ->
        meta?.lastSyncedAt
    }

    /**
     * Falls back to MXN when there is no row or the code is null or blank.
     */
    val currencyCode: Flow<String> = database.cobroDetalleDao().observeFirst().map { entity ->
        entity?.codigoMoneda?.takeIf { it.isNotBlank() } ?: "MXN"
    }

    /**
     * Same rule as currencyCode, with $ as the default.
     */
    val currencySymbol: Flow<String> = database.cobroDetalleDao().observeFirst().map { entity ->
        entity?.simbolo?.takeIf { it.isNotBlank() } ?: "$"
    }

    /**
     * Comparing with true makes a missing row or a null flag read as false.
     */
    val bloquearFechasVentas: Flow<Boolean> = database.cobroDetalleDao().observeFirst().map { entity ->
        entity?.bloquearFechasVentas == true
    }

    /**
     * Passed through as entities, with no mapping.
     */
    val pendingTransactions: Flow<List<PendingTransactionEntity>> = database.pendingTransactionDao().observePending()

}
