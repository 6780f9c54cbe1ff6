/*
 * Forwards a client id and photo file to the repository upload, suspending until it finishes.
 */
package com.lorsario.cobrosnative1.ui.clients

import java.io.File

suspend fun ClientsViewModel.uploadClientPhoto(
    newClientId: Int,
    photoFile: File
) {
    repository.uploadClientPhoto(newClientId, photoFile)
}
