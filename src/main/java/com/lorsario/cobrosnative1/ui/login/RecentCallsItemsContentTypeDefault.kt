package com.lorsario.cobrosnative1.ui.login

/**
 * Returns null for every item, so all rows share one content type.
 */
private object RecentCallsItemsContentTypeDefault : (Any) -> Nothing? {
    override operator fun invoke(item: Any) = null
}
