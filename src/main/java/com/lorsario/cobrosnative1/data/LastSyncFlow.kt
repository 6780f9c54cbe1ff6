/*
 * Adapts a Preferences flow into a Long flow: each collect subscribes upstream and maps every
 * snapshot through LastSyncCollector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastSyncFlow(private val flow: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        flow.collect(LastSyncCollector(collector))
    }
}
