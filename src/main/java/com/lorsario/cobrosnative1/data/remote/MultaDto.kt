package com.lorsario.cobrosnative1.data.remote

/**
 * Data Transfer Object para una multa.
 */
data class MultaDto(
    val id: Int,
    val monto: String?,
    val detalle: String?,
    val fecha_registro: String?
)
