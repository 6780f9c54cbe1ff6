/*
 * Emits the stored currency symbol per snapshot, or "$" when the key is missing, so downstream
 * never receives null.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreCurrencySymbolFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(value[TokenStore.keyCurrencySymbol] ?: "$")
    }
}
