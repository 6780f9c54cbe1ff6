/*
 * On drag release, moves the dragged client within the shared list by the rows it crossed, then
 * clears the offset.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.math.roundToInt

internal class DragEndAction(
    private val itemHeightPx: Float,
    private val localClients: MutableState<List<ClienteDto>>,
    private val client: ClienteDto,
    private val dragOffset: MutableState<Float>
) : Function0<Unit> {
    override fun invoke() {
        // The position is found by id at release, so it reflects the current list; -1 skips the
        // move.
        val from = localClients.value.indexOfFirst { item -> item.id == client.id }
        if (from != -1) {
            // Move the client by the number of rows it was dragged across, kept within the list
            val to = (from + (dragOffset.value / itemHeightPx).roundToInt()).coerceIn(
                0,
                localClients.value.size - 1
            )
            // E.g. from 2, dragged 130px with 60px rows rounds to 2, so to is 4 unless the list is
            // shorter.
            if (to != from) {
                // A new list is assigned instead of mutating in place, so the state holder sees a
                // changed value.
                val mutable = localClients.value.toMutableList()
                val moved = mutable.removeAt(from)
                mutable.add(to, moved)
                localClients.value = mutable
            }
        }
        // Reset runs even when nothing moved, so the row's translation returns to zero.
        dragOffset.value = 0f
    }
}
