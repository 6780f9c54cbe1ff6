/*
 * Maps a list index to an item key by applying the given key function to that entry.
 */
package com.lorsario.cobrosnative1.ui.results

import com.lorsario.cobrosnative1.data.model.HistoryEntry

private class HistoryDialogItemKey(private val key: (HistoryEntry) -> Any, private val items: List<HistoryEntry>) : (Int) -> Any { override fun invoke(index: Int): Any = key(items.get(index)) }
