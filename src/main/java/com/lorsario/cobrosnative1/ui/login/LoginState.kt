/*
 * Models each stage of the login flow as one sealed subtype, so an exhaustive when must handle all
 * six cases.
 */
package com.lorsario.cobrosnative1.ui.login

import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

sealed class LoginState {
    object Idle : LoginState()
    object Loading : LoginState()
    /**
     * Carries the user's name; userRole may be null.
     */
    data class RequirePassword(val userName: String, val userRole: String?) : LoginState()
    data class SelectCobro(val cobros: List<CobroSimpleDto>) : LoginState()
    object Success : LoginState()
    data class Error(val message: String) : LoginState()
}
