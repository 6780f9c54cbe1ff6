/*
 * Looks up the content type for a list index by applying contentType to the call at that index.
 */
package com.lorsario.cobrosnative1.ui.login

private class RecentCallsItemsContentType(
    private val contentType: (RecentCall) -> Any?,
    private val items: List<RecentCall>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
