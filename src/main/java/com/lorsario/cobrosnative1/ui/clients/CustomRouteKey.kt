/*
 * Maps a list position to the key of the client at that position. The index must lie within items.
 */
package com.lorsario.cobrosnative1.ui.clients

import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.jvm.internal.Lambda

class CustomRouteKey(private val key: (ClienteDto) -> Any, private val items: List<ClienteDto>) : Lambda<Any>(1), Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
