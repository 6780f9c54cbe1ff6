package com.lorsario.cobrosnative1.ui.dialer

/* Default content type for the call history items: always null */
internal object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all history rows share one content type.
     */
    override operator fun invoke(item: Any?): Nothing? { return null }}
