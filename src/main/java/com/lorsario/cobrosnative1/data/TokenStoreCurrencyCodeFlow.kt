/*
 * Maps a stream of preferences snapshots to currency codes, one emission per snapshot, by
 * collecting upstream through the matching collector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreCurrencyCodeFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TokenStoreCurrencyCodeFlowCollector(collector))
    }
}
