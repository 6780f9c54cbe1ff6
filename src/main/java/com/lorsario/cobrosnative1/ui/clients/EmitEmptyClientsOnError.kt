/*
 * Recovers a client-list flow from an error by printing the stack trace and emitting an empty list
 * instead.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<ClienteDto>>.emitEmptyClientsOnError(e: Throwable) {
    e.printStackTrace()
    emit(emptyList())
}
