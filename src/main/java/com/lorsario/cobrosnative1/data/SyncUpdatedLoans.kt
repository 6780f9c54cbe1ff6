/*
 * Refreshes each updated loan's detail through the repository, in parallel batches on the IO
 * dispatcher.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.syncUpdatedLoans(
    repository: com.lorsario.cobrosnative1.data.ClientsRepository,
    updatedLoans: List<PrestamoDetalleData>
) {
    // Twelve loans run as batches of 5, 5 and 2, and each batch finishes before the next one
    // starts.
    updatedLoans.chunked(5).forEach { batch ->
        batch.map { loan ->
            async(Dispatchers.IO) {
                // Catching here keeps one failed load from failing awaitAll for its whole batch.
                try {
                    repository.loadLoanDetail(loan.id)
                } catch (e: Exception) {
                    Unit
                }
            }
        }.awaitAll()
    }
}
