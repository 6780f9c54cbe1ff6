/*
 * Maps a list index to a content type by applying the given function to that entry.
 */
package com.lorsario.cobrosnative1.ui.results

import com.lorsario.cobrosnative1.data.model.HistoryEntry

private class HistoryDialogItemContentType(private val contentType: (HistoryEntry) -> Any?, private val items: List<HistoryEntry>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType(items.get(index)) }
