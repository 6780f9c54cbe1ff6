/*
 * Immutable holder of client edit fields; only nombre is required, and every other field may be
 * null.
 */
package com.lorsario.cobrosnative1.data

/**
 * Being a data class, it compares by field values; lat and lng default to null, so callers may
 * omit coordinates.
 */
data class ClientEditData(
    val nombre: String,
    val apellido: String?,
    val negocio: String?,
    val telefono: String?,
    val direccion: String?,
    val nombreFiador: String?,
    val telefonoFiador: String?,
    val lat: Double? = null,
    val lng: Double? = null
)
