/*
 * Maps each upstream Preferences snapshot to the name stored under TokenStore.keyCobroNombre,
 * forwarding one value per snapshot.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CobroNameMap(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<String?>) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // The result stays nullable, so an absent name is passed downstream as null rather
            // than replaced with a default.
            val nombre = value[TokenStore.keyCobroNombre]
            downstream.emit(nombre)
        }
    }
}
