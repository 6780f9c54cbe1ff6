/*
 * Looks up the key for a list index by applying key to the cobro at that index in items.
 */
package com.lorsario.cobrosnative1.ui.login

import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

private class SelectCobroItemsKey(
    private val key: (CobroSimpleDto) -> Any,
    private val items: List<CobroSimpleDto>
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
