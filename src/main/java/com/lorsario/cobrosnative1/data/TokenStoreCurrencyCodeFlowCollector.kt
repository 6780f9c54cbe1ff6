/*
 * Emits the stored currency code for each snapshot, falling back to "COP" when the key is absent;
 * equal values are not deduplicated.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreCurrencyCodeFlowCollector(private val downstream: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(value[TokenStore.keyCurrencyCode] ?: "COP")
    }
}
