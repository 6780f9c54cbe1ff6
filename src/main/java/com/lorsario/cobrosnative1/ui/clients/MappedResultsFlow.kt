/*
 * Each collection of this flow collects the source again and passes every value through a
 * MappedResultsCollector, so downstream collectors receive the source's values unchanged.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.model.ResultsData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedResultsFlow(
    private val source: Flow<ResultsData>
) : Flow<ResultsData> {
    override suspend fun collect(collector: FlowCollector<ResultsData>) {
        source.collect(MappedResultsCollector(collector))
    }
}
