/*
 * Maps preferences snapshots to the stored ETag, passing each snapshot through the ETag collector;
 * emissions stay nullable.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TokenStoreETagFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(TokenStoreETagFlowCollector(collector))
    }
}
