/*
 * Turns each Preferences snapshot from the upstream flow into the Boolean stored under
 * TokenStore.keyCobroBloquearFechas, emitting one value per snapshot in the collecting coroutine.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CobroBloquearFechasVentasMap(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A missing key maps to false, so collectors get a non-null value even before anything
            // is stored.
            downstream.emit(value[TokenStore.keyCobroBloquearFechas] ?: false)
        }
    }
}
