/*
 * Renders one history entry as a bordered row. On the left it shows the description, the time and
 * an optional status; on the right it shows the amount. The entry list and the currency symbol and
 * code are fixed when the object is built. Each call looks up one entry by its index.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.model.HistoryEntry

import java.util.Locale

internal class HistoryDialogItemContent(private val items: List<HistoryEntry>, private val symbol: String, private val code: String) {
    @androidx.compose.runtime.Composable operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        // Indexing goes through List.get, so an index outside the list throws instead of
        // rendering.
        val entry = this.items.get(index = index)
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.
        fillMaxWidth()
            .border(1.dp, Color(0xFFE5E7EBL), RoundedCornerShape(4.dp))
            .padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f lets the text column take the space left over after the amount, so
            // a long description is cut off with an ellipsis rather than pushing the amount aside.
            androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                androidx.compose.material3.Text(text = entry.description, color = Color.Black, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                androidx.compose.material3.Text(text = entry.time, color = Color.Gray, fontSize = 12.sp)
                val status = entry.status
                if (status != null) {
                    var statusText: String = status
                    // Capitalizes only the first character with the default locale, so "pendiente"
                    // becomes "Pendiente". An empty status skips this step and renders as empty
                    // text.
                    if (statusText.isNotEmpty()) statusText = statusText.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString() }
                    // The colour compares the raw status ignoring case: "aprobado" is green,
                    // "rechazado" is red, and any other value is amber.
                    androidx.compose.material3.Text(text = statusText, color = if (entry.status.equals(other = "aprobado", ignoreCase = true)) Color(0xFF10B981L) else if (entry.status.equals(other = "rechazado", ignoreCase = true)) Color(0xFFEF4444L) else Color(0xFFF59E0BL), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
            // The amount is formatted by CurrencyUtils with this row's symbol and code, and it is
            // green whatever the status.
            androidx.compose.material3.Text(text = com.lorsario.cobrosnative1.utils.CurrencyUtils.formatCurrency(amount = entry.amount, symbol = symbol, code = code), modifier = androidx.compose.ui.Modifier.padding(start = 8.dp), color = Color(0xFF10B981L), fontWeight = FontWeight.Bold)
        }
    }
}
