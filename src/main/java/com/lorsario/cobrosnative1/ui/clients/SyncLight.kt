/*
 * Lets a ClientsViewModel run the repository's syncLight, suspending until it returns.
 */
package com.lorsario.cobrosnative1.ui.clients

suspend fun ClientsViewModel.syncLight() {
    repository.syncLight()
}
