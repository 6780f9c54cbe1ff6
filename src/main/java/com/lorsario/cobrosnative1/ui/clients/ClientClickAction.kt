/*
 * Binds a client to a click callback, so a no-argument call forwards that client.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal class ClientClickAction(
    private val onClientClick: (ClienteDto) -> Unit,
    private val client: ClienteDto
) : Function0<Unit> {
    override fun invoke() = onClientClick(client)
}
