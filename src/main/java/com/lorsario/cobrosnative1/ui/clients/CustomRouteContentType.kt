/*
 * Maps a list position to a content type by applying the supplied function to the client at that
 * position.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.jvm.internal.Lambda

class CustomRouteContentType(private val contentType: (ClienteDto) -> Any?, private val items: List<ClienteDto>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
