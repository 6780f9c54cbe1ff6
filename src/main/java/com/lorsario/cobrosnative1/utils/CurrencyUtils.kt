package com.lorsario.cobrosnative1.utils

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

object CurrencyUtils {
    private val locale = Locale("es", "CO")

    /**
     * Symbol first, thousands with "." and decimals with ",": 1500.0 -> "$1.500",
     * 1500.5 -> "$1.500,50", -25.0 -> "-$25". Whole amounts show no decimals; the others show the
     * code's ISO digits (2 when the code is unknown).
     */
    fun formatCurrency(amount: Double, symbol: String, code: String): String {
        val digits = if (amount % 1.0 == 0.0) 0 else try {
            Currency.getInstance(code).defaultFractionDigits.coerceAtLeast(0)
        } catch (e: IllegalArgumentException) {
            2
        }
        val format = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = digits
            maximumFractionDigits = digits
        }
        val text = format.format(abs(amount))
        return if (amount < 0) "-$symbol$text" else "$symbol$text"
    }
}
