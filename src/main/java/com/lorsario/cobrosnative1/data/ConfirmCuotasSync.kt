/*
 * Delegates straight to syncPendingTransactions, passing the sid through unchanged.
 */
package com.lorsario.cobrosnative1.data

suspend fun ClientsRepository.confirmCuotasSync(sid: String) {
    syncPendingTransactions(sid)
}
