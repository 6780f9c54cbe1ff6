package com.lorsario.cobrosnative1.ui.dialer

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/* Renders one entry of the call history list */
internal class CallLogItemContent(private val items: List<Any>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every element must be a FakeCallLog, or this cast throws ClassCastException.
        CallLogItem(items[index] as FakeCallLog )
    }
}
