/*
 * Describes one cuota; monto_pagado and fecha_pago may be null, other fields not.
 */
package com.lorsario.cobrosnative1.data.remote

data class CuotaDto(
    val id: Int,
    val numero_cuota: Int,
    val fecha_vencimiento: String,
    val estado: String,
    val monto_pagado: String?,
    val fecha_pago: String?
)
