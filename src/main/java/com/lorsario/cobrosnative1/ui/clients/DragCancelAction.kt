/*
 * Clears the shared drag offset on cancel, so the row drops back without reordering.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState

internal class DragCancelAction(
    private val dragOffset: MutableState<Float>
) : Function0<Unit> {
    override fun invoke() {
        dragOffset.value = 0f
    }
}
