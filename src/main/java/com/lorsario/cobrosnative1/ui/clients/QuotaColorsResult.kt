/*
 * Bundles a color for each Int key with the leftover abono amount.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.ui.graphics.Color

data class QuotaColorsResult(val colors: Map<Int, Color>, val remainingAbono: Double)
