/*
 * Holds one client record as a plain data class. Its snake_case property names and mostly nullable
 * fields let missing values stay null instead of failing construction.
 */
package com.lorsario.cobrosnative1.data.remote

/**
 * Only id must be given; cupo and atraso_count default to zero, ha_pagado_hoy and has_active_loan
 * default to false, and the photo fields and deleted_at default to null.
 */
data class ClienteDto(
    val id: Int,
    val cedula: String?,
    val nombre: String?,
    val apellido: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val nombre_fiador: String?,
    val telefono_fiador: String?,
    val direccion_fiador: String?,
    val lat: Double?,
    val lng: Double?,
    val cobro_id: Int?,
    val nombre_cobro: String?,
    val codigo_unico: String?,
    val cupo: Double? = 0.0,
    val ha_pagado_hoy: Boolean = false,
    val atraso_count: Int? = 0,
    val foto: String? = null,
    val foto_url: String? = null,
    val deleted_at: Long? = null,
    val has_active_loan: Boolean = false
)
