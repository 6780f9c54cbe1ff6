/*
 * Emits the keyUltimaLiquidada String for every incoming Preferences snapshot, even when
 * unchanged, or null when the key is missing.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class UltimaLiquidadaCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[TokenStore.keyUltimaLiquidada])
    }
}
