/*
 * Login answer carrying success, sid, user name, error, cobros, role and whether a password is
 * required.
 */
package com.lorsario.cobrosnative1.data.remote

data class LoginResponse(
    val success: Boolean,
    val sid: String?,
    val error: String?,
    val user_name: String?,
    val cobros: List<CobroSimpleDto>?,
    val require_password: Boolean? = false,
    val user_role: String? = null // Rol del usuario
)
