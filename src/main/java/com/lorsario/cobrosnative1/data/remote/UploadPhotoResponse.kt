/*
 * Photo upload reply: success is non-nullable, and every other field may be null.
 */
package com.lorsario.cobrosnative1.data.remote

data class UploadPhotoResponse(
    val success: Boolean,
    val foto: String?,
    val url: String?,
    val error: String?,
    val msg: String?,
    val pending_approval: Boolean?
)
