/*
 * Derives a String? flow from Preferences: collectors receive the keyUltimaLiquidada entry of each
 * snapshot through UltimaLiquidadaCollector, nulls included.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UltimaLiquidadaFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(UltimaLiquidadaCollector(collector))
    }
}
