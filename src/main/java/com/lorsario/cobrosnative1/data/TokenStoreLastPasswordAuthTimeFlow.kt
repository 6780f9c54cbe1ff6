/*
 * Maps preferences snapshots to the last password authentication time as a Long, one emission per
 * snapshot, through the matching collector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreLastPasswordAuthTimeFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(TokenStoreLastPasswordAuthTimeFlowCollector(collector))
    }
}
