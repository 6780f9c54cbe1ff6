/*
 * Runs vertical drag detection for one client row, with four handlers sharing one offset state:
 * start and cancel zero it, each drag step adds to it, and release turns it into a list move.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorsario.cobrosnative1.data.remote.ClienteDto

internal suspend fun PointerInputScope.detectDragReorder(
    itemHeightPx: Float,
    localClients: MutableState<List<ClienteDto>>,
    client: ClienteDto,
    dragOffset: MutableState<Float>
) {
    detectVerticalDragGestures(
        onDragStart = DragStartAction(dragOffset),
        onDragEnd = DragEndAction(itemHeightPx, localClients, client, dragOffset),
        onDragCancel = DragCancelAction(dragOffset),
        onVerticalDrag = DragDeltaAction(dragOffset)
    )
}
