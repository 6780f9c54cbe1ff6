/*
 * Rebuilds and stores a collector's manual route and reports the device location. Route orders are
 * kept as one JSON map in TokenStore, keyed by the cobro id as a string, so each collector's list
 * sits beside the others. getManualRouteClients reads loans and clients from the local database
 * and finds the latest payment date before today. It then orders that day's paying clients by
 * payment time and returns them as DTOs.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.first

class ClientsRepository(
    private val tokenStore: TokenStore,
    internal val database: AppDatabase,
    internal val gson: Gson = Gson()
) {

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
        val cobroId = tokenStore.getCobroId()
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
        val cobroId = tokenStore.getCobroId()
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
            val cobroId = tokenStore.getCobroId()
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
}
