/*
 * Draws one row of call history: a coloured circle with the caller's initial, then the name over a
 * small line with a direction icon and the call's time. Only the missed type changes colours,
 * turning both the name and the icon red. The other types share the grey tint, which the time text
 * also uses.
 */
package com.lorsario.cobrosnative1.ui.dialer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tint of the bottom bar's unselected items. */
val InactiveIcon = Color(0xFF8696A0)

/** Accent of the dialer's selected item. */
val WhatsAppGreen = Color(0xFF25D366)

/** One call history row: the initial in its colour, the name, the call's direction and time. */
@Composable
fun CallLogItem(log: FakeCallLog) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The circle takes its fill from the log itself and always draws the initial in white, so
        // every log colour needs enough contrast with white.
        Box(modifier = Modifier.size(44.dp).background(log.color, CircleShape), contentAlignment = Alignment.Center) {
            Text(log.initial, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp)
        }
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives this column all the width left after the 44 dp circle and the 16 dp
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(log.name, fontWeight = FontWeight.Bold, color = if (log.type == CallType.MISSED) Color.Red else Color.Black)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The when is used as a value and has no else, so a new CallType entry will not
                // compile until it gets an icon here.
                val icon = when (log.type) {
                    CallType.INCOMING -> Icons.Default.ArrowBack
                    CallType.OUTGOING -> Icons.Default.ArrowForward
                    CallType.MISSED -> Icons.Default.Close
                }
                Icon(icon, contentDescription = null, tint = if (log.type == CallType.MISSED) Color.Red else InactiveIcon, modifier = Modifier.size(14.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text(log.time, color = InactiveIcon, fontSize = 12.sp)
            }
        }
    }
}
