package com.lorsario.cobrosnative1.ui.dialer

/* Maps an item index to the content type of the item at that index */
internal class ItemContentTypeAt(private val contentType: Function1<Any, Any?>,
        private val items: List<Any>) : Function1<Int, Any?> {
    /**
     * Same index range as items; unlike ItemKeyAt, a null result is allowed.
     */
    override operator fun invoke(index: Int): Any? { return contentType(items[index]) }}
