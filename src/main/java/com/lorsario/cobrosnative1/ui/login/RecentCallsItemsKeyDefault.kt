package com.lorsario.cobrosnative1.ui.login

/**
 * Returns null for every item; a null key makes the lazy list key items by position.
 */
private object RecentCallsItemsKeyDefault : (Any) -> Nothing? {
    override operator fun invoke(it: Any) = null
}
