/*
 * Fetches each client's active loans from the API, ten concurrent IO requests at a time. It fills
 * the caller's collections with clients that have no active loans, all loan ids, and loan ids per
 * client. It calls loadLoanDetail for each loan.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun ClientsRepository.syncClientsInChunks(
    scope: CoroutineScope,
    clientsToSync: List<ClienteDto>,
    sid: String,
    clientsNoActive: MutableSet<Int>,
    fetchedLoanIds: MutableSet<Int>,
    fetchedIdsByClient: MutableMap<Int, MutableSet<Int>>
) {
    // Each batch is awaited before the next starts, so at most ten requests overlap; 25 clients
    // run as batches of 10, 10 and 5.
    clientsToSync.chunked(10).forEach { chunk ->
        chunk.map { client ->
            scope.async(Dispatchers.IO) {
                try {
                    val response = ApiService.api.clientAccounts(sid, client.id)
                    if (!response.isSuccessful) return@async
                    val data = response.body()
                    if (data?.success != true) return@async
                    val activos = response.body()?.activos ?: emptyList()
                    // This is reached only after a successful response whose success flag is true;
                    // a failed response leaves the client out of every collection.
                    if (activos.isEmpty()) {
                        clientsNoActive.add(client.id)
                        return@async
                    }
                    activos.forEach { loan ->
                        fetchedLoanIds.add(loan.id)
                        fetchedIdsByClient.getOrPut(client.id) { mutableSetOf() }.add(loan.id)

                        // Hidratar esta cuenta en segundo plano
                        loadLoanDetail(loan.id)
                    }
                } catch (e: Exception) {
                    // Error por cuenta no debe detener todo el pull
                }
            }
        }.awaitAll()
    }
}
