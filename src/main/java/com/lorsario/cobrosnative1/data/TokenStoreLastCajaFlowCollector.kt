/*
 * The caja value is stored as text and parsed per snapshot: "12.5" emits 12.5, while a missing or
 * unparsable value such as "abc" emits 0.0.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreLastCajaFlowCollector(private val downstream: FlowCollector<Double>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(value[TokenStore.keyLastCaja]?.toDoubleOrNull() ?: 0.0)
    }
}
