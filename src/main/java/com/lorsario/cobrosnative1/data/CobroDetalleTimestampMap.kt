/*
 * Maps each upstream Preferences snapshot to the Long stored under
 * TokenStore.keyCobroDetalleTimestamp, forwarding one value per snapshot in the collecting
 * coroutine.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CobroDetalleTimestampMap(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An absent key becomes 0L, which collectors cannot tell apart from a stored zero.
            downstream.emit(value[TokenStore.keyCobroDetalleTimestamp] ?: 0L)
        }
    }
}
