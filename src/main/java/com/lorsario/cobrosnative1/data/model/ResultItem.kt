/*
 * Labelled amount that can carry its own HistoryEntry rows, with an empty list when none are
 * passed.
 */
package com.lorsario.cobrosnative1.data.model

data class ResultItem(
    val label: String,
    val amount: Double,
    val history: List<HistoryEntry> = emptyList(),
)
