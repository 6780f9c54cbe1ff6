package com.lorsario.cobrosnative1.data.remote

/**
 * The lists, error, currency and caja fields are nullable and config defaults to null, so missing
 * clientes, loans or config must be handled.
 */
data class SyncDataResponse(
    val success: Boolean,
    val timestamp: Long,
    val count: Int,
    val clientes: List<ClienteDto>?,  // Lista de 'clientes'
    val loans: List<PrestamoDetalleData>?, // Lista de 'loans' con el detalle de cada préstamo
    val error: String?,
    // Campos de estado de caja y moneda
    val caja_actual: String?,
    val ultima_liquidada: String?,
    val moneda_simbolo: String?,
    val moneda_nombre: String?,
    // Configuración del motor de cobros
    val config: CobroConfigDto? = null
)
