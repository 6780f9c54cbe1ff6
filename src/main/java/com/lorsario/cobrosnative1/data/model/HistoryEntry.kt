/*
 * Immutable history line holding a text time, a numeric amount and a status that stays null unless
 * given.
 */
package com.lorsario.cobrosnative1.data.model

data class HistoryEntry(
    val description: String,
    val time: String,
    val amount: Double,
    val status: String? = null,
)
