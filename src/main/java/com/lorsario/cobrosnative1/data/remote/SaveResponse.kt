/*
 * Reply to a save request; success defaults to false and codigo_unico to null.
 */
package com.lorsario.cobrosnative1.data.remote

data class SaveResponse(
    val status: String?,
    val id: Int?,
    val error: String?,
    val msg: String?,
    val success: Boolean = false,
    val codigo_unico: String? = null
)
