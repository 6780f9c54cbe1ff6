/*
 * A content-type function that returns null for every client, so all items share one type.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.jvm.internal.Lambda

object CustomRouteContentTypeDefault : Lambda<Nothing?>(1), Function1<ClienteDto, Nothing?> {
    override operator fun invoke(item: ClienteDto) = null
}
