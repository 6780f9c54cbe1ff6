/*
 * Maps each upstream Preferences snapshot to the value stored under TokenStore.keyCobroDetalle,
 * passing one value on per snapshot with no buffering.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CobroDetalleMap(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // No default is applied here, so an absent key is emitted as null and collectors must
            // handle it.
            downstream.emit(value[TokenStore.keyCobroDetalle])
        }
    }
}
