/*
 * Renders one row of a lazy list of recent calls. The entry at index is read from items and shown
 * as a clickable full-width row, followed by a divider. Tapping anywhere on the row passes that
 * call to onCallClick. The row holds a type icon, then a text column with the name or number, an
 * optional number line and a short date.
 */
package com.lorsario.cobrosnative1.ui.login

import android.provider.CallLog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class RecentCallItemContent(
    private val items: List<RecentCall>,
    private val onCallClick: (RecentCall) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the list's item count must match
        // items.size.
        val call = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onCallClick(call) }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Incoming, outgoing and missed calls each get their own icon; any other CallLog type
            // value falls back to the generic call icon.
            val icon = when (call.type) {
                CallLog.Calls.INCOMING_TYPE -> Icons.Default.ArrowBack
                CallLog.Calls.OUTGOING_TYPE -> Icons.Default.ArrowForward
                CallLog.Calls.MISSED_TYPE -> Icons.Default.Close
                else -> Icons.Default.Call
            }
            // Only missed calls are tinted red; every other type, including unknown ones, is gray.
            val color = if (call.type == CallLog.Calls.MISSED_TYPE) Color.Red else Color.Gray
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = color,
                modifier = Modifier.size(24.dp)
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the column whatever width is left after the 24dp icon and the 16dp
            // spacer.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The headline is the contact name when there is one, otherwise the raw number.
                Text(
                    text = call.name ?: call.number,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold
                )
                // The number gets its own line only under a name, so a call without a name never
                // shows its number twice.
                if (call.name != null) {
                    Text(
                        text = call.number,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.Gray
                    )
                }
                // call.date is read as epoch milliseconds and shown in the default locale and time
                // zone, without a year, so 5 March at 14:30 appears as 05/03 14:30. A new
                // formatter is built on each composition.
                Text(
                    text = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                        .format(Date(call.date)),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )
            }
        }
        // The divider is inside the same item, after the row, so every entry, the last one
        // included, ends with a line.
        Divider()
    }
}
