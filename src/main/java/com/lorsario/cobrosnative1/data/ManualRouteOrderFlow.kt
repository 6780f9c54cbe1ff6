/*
 * Wraps a Preferences flow as a nullable String flow: collecting it collects upstream and relays
 * each keyManualRouteOrder value in order.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ManualRouteOrderFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(ManualRouteOrderCollector(collector))
    }
}
