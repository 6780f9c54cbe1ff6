/*
 * Converts the text under TokenStore.keyCobroId in each upstream Preferences snapshot to an Int,
 * emitting one value per snapshot; the class is visible only within this file.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class CobroIdMap(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            val raw = value[TokenStore.keyCobroId]
            // toIntOrNull returns null for text such as "abc" or "12.5", and that case, like an
            // absent key, is emitted as 0.
            downstream.emit(raw?.toIntOrNull() ?: 0)
        }
    }
}
