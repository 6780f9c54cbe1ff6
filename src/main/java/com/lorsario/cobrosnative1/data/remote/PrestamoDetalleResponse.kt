/*
 * Wraps a loan-detail reply in a success flag, optional data and an optional message.
 */
package com.lorsario.cobrosnative1.data.remote

data class PrestamoDetalleResponse(
    val success: Boolean,
    val data: PrestamoDetalleData?,
    val message: String?
)
