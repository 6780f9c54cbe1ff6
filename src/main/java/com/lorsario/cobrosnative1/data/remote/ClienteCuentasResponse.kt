package com.lorsario.cobrosnative1.data.remote

/**
 * Reply with a non-null success flag and nullable cliente, cupo_limite, error, and activos and
 * anteriores lists.
 */
data class ClienteCuentasResponse(
    val success: Boolean,
    val cliente: String?,
    val cupo_limite: Double?,
    val activos: List<PrestamoResumenDto>?,
    val anteriores: List<PrestamoResumenDto>?,
    val error: String?
)
