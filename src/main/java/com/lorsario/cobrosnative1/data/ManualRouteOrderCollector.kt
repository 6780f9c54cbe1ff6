/*
 * Forwards the TokenStore.keyManualRouteOrder String from each Preferences snapshot, passing null
 * downstream when nothing is stored there.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ManualRouteOrderCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenStore.keyManualRouteOrder])
    }
}
