/*
 * Maps every upstream Preferences value to the last-sync Long, emitting 0L when the key is unset,
 * and repeating unchanged values.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastSyncFlowMapCollector(private val collector: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenStore.keyLastSync] ?: 0L)
    }
}
