/*
 * Turns each incoming Preferences snapshot into the stored last-sync Long and emits it, or 0L when
 * the key is absent.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSyncCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenStore.keyLastSync] ?: 0L)
    }
}
