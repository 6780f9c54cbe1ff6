/*
 * Carries a reply's status, message and error text, each of which may be null.
 */
package com.lorsario.cobrosnative1.data.remote

data class SimpleStatusResponse(val status: String?, val msg: String?, val error: String?)
