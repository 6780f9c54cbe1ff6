/*
 * Wraps another ResultsData collector and forwards each emitted value to it unchanged, so nothing
 * is mapped here.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.model.ResultsData

import kotlinx.coroutines.flow.FlowCollector

class MappedResultsCollector(
    private val collector: FlowCollector<ResultsData>
) : FlowCollector<ResultsData> {
    override suspend fun emit(value: ResultsData) {
        collector.emit(value)
    }
}
