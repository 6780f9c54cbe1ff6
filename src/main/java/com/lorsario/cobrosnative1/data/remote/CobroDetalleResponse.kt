/*
 * Pairs a success flag with a data payload that may be null.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroDetalleResponse(
    val success: Boolean,
    val data: CobroDetalleData?
)
