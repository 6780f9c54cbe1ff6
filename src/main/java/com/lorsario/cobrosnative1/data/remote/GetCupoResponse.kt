package com.lorsario.cobrosnative1.data.remote

/**
 * Respuesta de la consulta del cupo límite del cliente.
 */
data class GetCupoResponse(
    val status: String?,
    val cupo_limite: Double?,      // Monto del cupo
    val simbolo: String?,          // Símbolo de moneda
    val moneda: String?,           // Código de moneda
    val error: String?             // Mensaje de error
)
