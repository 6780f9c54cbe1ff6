package com.lorsario.cobrosnative1.data.remote

/**
 * A client's loans with their full detail; loans may be null when the key is missing.
 */
data class ClientLoansResponse(
    val success: Boolean,
    val loans: List<PrestamoDetalleData>?,
    val error: String?
)
