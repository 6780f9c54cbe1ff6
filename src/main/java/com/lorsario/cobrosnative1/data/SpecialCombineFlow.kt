package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.model.ResultsData

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll

private class SpecialCombineFlow(
    private val flows: Array<Flow<*>>,
    private val repository: ClientsRepository
) : Flow<ResultsData> {
    /**
     * Each collect starts a new combineTransform. Nothing is emitted until every source flow has
     * emitted at least once.
     */
    override suspend fun collect(collector: FlowCollector<ResultsData>) {
        collector.emitAll(
            combineTransform(
                *flows,
                transform = SpecialCombineTransform(repository = repository)
            )
        )
    }
}
