package com.lorsario.cobrosnative1.data.remote

/**
 * Respuesta del endpoint de Health Check.
 */
data class HealthCheckResponse(
    val status: String,
    val timestamp: Long? = null
)
