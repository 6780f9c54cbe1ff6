/*
 * Holds the detail record for one loan: client and contact fields, dates, coordinates, amounts
 * kept as strings, and nested lists of cuota, abono and multa DTOs.
 */
package com.lorsario.cobrosnative1.data.remote

/**
 * Only id is non-null; updated_at and deleted_at default to null, so callers may leave them out.
 */
data class PrestamoDetalleData(
    val id: Int,
    val cliente_id: Int?,
    val cobro_id: Int?,
    val empresa_id: Int?,
    val estado: String?,
    val codigo_prestamo: String?,
    val cedula: String?,
    val cliente: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val fecha_prestamo: String?,
    val fecha_terminar: String?,
    val monto: String?,
    val cuotas: Int?,
    val interes: String?,
    val valor_cuota: String?,
    val abonos: String?,
    val deuda: String?,
    val dias_atraso: Int?,
    val lat: Double?,
    val lng: Double?,
    val cuotas_list: List<CuotaDto>?,
    val abonos_list: List<AbonoDto>?,
    val multas_list: List<MultaDto>?,
    val total_multas: String?,
    val updated_at: Long? = null,
    val deleted_at: Long? = null
)
