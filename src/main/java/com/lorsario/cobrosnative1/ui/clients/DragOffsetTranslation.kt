/*
 * Shifts the row vertically by the current drag offset, so the dragged row follows the pointer
 * until release.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DragOffsetTranslation(
    private val dragOffset: MutableState<Float>
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.translationY = dragOffset.value
    }
}
