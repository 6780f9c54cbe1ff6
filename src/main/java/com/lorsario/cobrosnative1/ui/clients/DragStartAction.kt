/*
 * Zeroes the shared offset when a drag begins, ignoring the touch position, so each drag measures
 * from its start.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartAction(
    private val dragOffset: MutableState<Float>
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        dragOffset.value = 0f
    }
}
