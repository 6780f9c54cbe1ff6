/*
 * Maps preferences snapshots to the last caja amount as a Double, wrapping each collection in
 * TokenStoreLastCajaValuesCollector.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreLastCajaValues(private val upstream: Flow<Preferences>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        upstream.collect(TokenStoreLastCajaValuesCollector(collector))
    }
}
