package com.lorsario.cobrosnative1.data.remote

/**
 * Resumen del cobro (cobro_detalle.php). Field names match the JSON keys; amounts stay strings
 * and the det_* lists hold the entries behind the day's cobrado and the day's / week's gastos.
 */
data class CobroDetalleData(
    val caja_actual: String? = null,
    val cobrado_hoy: String? = null,
    val det_cobrado_hoy: List<CobroDetalleItemDto>? = null,
    val det_gastos_hoy: List<CobroDetalleItemDto>? = null,
    val det_gastos_semana: List<CobroDetalleItemDto>? = null,
    val ultima_liquidada: String? = null,
    val moneda_simbolo: String? = null
)
