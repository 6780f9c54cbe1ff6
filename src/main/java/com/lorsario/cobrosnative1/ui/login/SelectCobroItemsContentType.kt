/*
 * Looks up the content type for a list index by applying contentType to the cobro at that index in
 * items.
 */
package com.lorsario.cobrosnative1.ui.login

import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

private class SelectCobroItemsContentType(
    private val contentType: (CobroSimpleDto) -> Any?,
    private val items: List<CobroSimpleDto>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
