/*
 * Looks up the key for a list index by applying key to the call at that index.
 */
package com.lorsario.cobrosnative1.ui.login

private class RecentCallsItemsKey(
    private val key: (RecentCall) -> Any,
    private val items: List<RecentCall>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
