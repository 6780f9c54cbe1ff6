/*
 * Emits the stored last password authentication time, or 0L when the key is absent, so collectors
 * always receive a number.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreLastPasswordAuthTimeFlowCollector(private val downstream: FlowCollector<Long>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        return downstream.emit(value[TokenStore.keyLastPasswordAuth] ?: 0L)
    }
}
