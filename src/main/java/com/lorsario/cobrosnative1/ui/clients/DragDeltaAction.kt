/*
 * Adds each vertical drag step to the shared offset; the pointer change argument is not read.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragDeltaAction(
    private val dragOffset: MutableState<Float>
) : Function2<PointerInputChange, Float, Unit> {
    override fun invoke(change: PointerInputChange, amount: Float) {
        val current = dragOffset
        // Running total since drag start: steps of 12 and -4 give 8.
        current.value = current.value + amount
    }
}
