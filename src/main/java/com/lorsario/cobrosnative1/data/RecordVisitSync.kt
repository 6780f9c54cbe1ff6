/*
 * Forwards to syncPendingTransactions with the same sid and adds no logic.
 */
package com.lorsario.cobrosnative1.data

suspend fun ClientsRepository.recordVisitSync(sid: String) {
    syncPendingTransactions(sid)
}
