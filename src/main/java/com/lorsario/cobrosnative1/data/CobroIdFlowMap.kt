/*
 * Reads the cobro id, stored as text under TokenStore.keyCobroId, from each upstream Preferences
 * snapshot and emits it as an Int.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CobroIdFlowMap(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // An absent key and unparsable text both give 0; for example "42" yields 42, while
            // "4a" or "99999999999" (beyond Int range) yields 0.
            val id = value[TokenStore.keyCobroId]?.toIntOrNull() ?: 0
            downstream.emit(id)
        }
    }
}
