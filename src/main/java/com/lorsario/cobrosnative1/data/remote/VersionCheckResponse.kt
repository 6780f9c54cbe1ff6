/*
 * Version check reply: version_code and force_update are non-nullable, while title, message and
 * url may be null.
 */
package com.lorsario.cobrosnative1.data.remote

data class VersionCheckResponse(val version_code: Int, val force_update: Boolean, val title: String?, val message: String?, val url: String?)
