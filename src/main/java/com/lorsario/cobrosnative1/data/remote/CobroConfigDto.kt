/*
 * Carries a single optional boolean setting as a data class.
 */
package com.lorsario.cobrosnative1.data.remote

/**
 * The flag is nullable but defaults to false when omitted.
 */
data class CobroConfigDto(
    val bloquear_fechas_ventas: Boolean? = false
)
