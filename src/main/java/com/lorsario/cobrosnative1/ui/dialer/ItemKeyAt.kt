package com.lorsario.cobrosnative1.ui.dialer

/* Maps an item index to the key of the item at that index */
internal class ItemKeyAt(private val key: Function1<Any, Any>,
        private val items: List<Any>) : Function1<Int, Any> {
    /**
     * Index must be within items, or items[index] throws before key runs.
     */
    override operator fun invoke(index: Int): Any { return key(items[index]) }}
