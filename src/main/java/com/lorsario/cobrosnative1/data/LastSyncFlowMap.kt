/*
 * Exposes the last-sync value as a Long flow, collecting the wrapped Preferences flow anew for
 * every downstream collector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSyncFlowMap(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LastSyncFlowMapCollector(collector))
    }
}
