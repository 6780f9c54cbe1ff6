/*
 * Pairs a required integer id with a nullable nombre_cobro value.
 */
package com.lorsario.cobrosnative1.data.remote

data class CobroSimpleDto(
    val id: Int,
    val nombre_cobro: String?
)
