/*
 * Data shown for one call history entry; CallLogItemContent casts list items to it.
 */
package com.lorsario.cobrosnative1.ui.dialer

import androidx.compose.ui.graphics.Color

data class FakeCallLog(
    val name: String,
    val type: CallType,
    val time: String,
    val initial: String,
    val color: Color
)
