/*
 * Holds one row of a cobro detail listing; every field is nullable, and the last three default to
 * null.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroDetalleItemDto(
    val nombre: String?,
    val apellido: String?,
    val monto: String?,
    val hora: String?,
    val fecha_full: String?,
    val descripcion: String?,
    val estado: String? = null,
    val tipo: String? = null,
    val prestamo_id: Int? = null
)
