/*
 * Presents the keyPin entry as a String? flow by collecting the source Preferences flow through a
 * new PinCollector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PinCollector(collector))
    }
}
