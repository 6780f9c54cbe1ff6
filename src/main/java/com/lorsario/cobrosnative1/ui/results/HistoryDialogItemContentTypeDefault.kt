/*
 * Default content-type function, returning null for every history entry whatever its contents.
 */
package com.lorsario.cobrosnative1.ui.results

import com.lorsario.cobrosnative1.data.model.HistoryEntry

private object HistoryDialogItemContentTypeDefault : (HistoryEntry) -> Any? { override fun invoke(entry: HistoryEntry): Any? = null }
