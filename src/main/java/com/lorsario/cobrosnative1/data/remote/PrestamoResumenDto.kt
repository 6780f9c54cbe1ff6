package com.lorsario.cobrosnative1.data.remote

// DTO con codigo_prestamo
data class PrestamoResumenDto(
    val id: Int,
    val codigo_prestamo: String?,
    val fecha: String,
    val monto: String?,
    val saldo: String?,
    val estado: String
)
