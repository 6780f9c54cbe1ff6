/*
 * Runs the repository's pending-transaction sync for the given sid, nothing else.
 */
package com.lorsario.cobrosnative1.data

suspend fun ClientsRepository.addAbonoSync(sid: String) {
    syncPendingTransactions(sid)
}
