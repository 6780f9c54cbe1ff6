/*
 * Maps each preferences snapshot to a currency symbol; every collect starts a fresh upstream
 * collection wrapped in the symbol collector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreCurrencySymbolFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(TokenStoreCurrencySymbolFlowCollector(collector))
    }
}
