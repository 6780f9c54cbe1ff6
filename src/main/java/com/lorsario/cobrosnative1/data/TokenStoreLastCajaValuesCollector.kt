/*
 * Parses the stored caja text like TokenStoreLastCajaFlowCollector does: "7" emits 7.0, and absent
 * or non-numeric text emits 0.0.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreLastCajaValuesCollector(private val downstream: FlowCollector<Double>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(value[TokenStore.keyLastCaja]?.toDoubleOrNull() ?: 0.0)
    }
}
