package com.lorsario.cobrosnative1.data.remote

/**
 * Reply body of three nullable strings: status, msg and error.
 */
data class ClientUpdateResponse(
    val status: String?,
    val msg: String?,
    val error: String?
)
