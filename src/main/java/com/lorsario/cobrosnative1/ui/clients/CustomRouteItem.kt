/*
 * Draws each client row of a reorderable route list inside a lazy list. CustomRouteItem runs once
 * per index with the list's composer. It looks up the client, remembers a drag offset for that
 * item, and remembers a graphics-layer block that shifts and lifts the row by that offset. It then
 * calls customRouteCard. The card shows the client's name and business and opens the client from
 * the text column. It passes the menu icon's pointer input, the shared localClients state and the
 * same drag offset to detectDragReorder.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.jvm.internal.Lambda

// Card of one client in the route: name and business open the client, the handle drags it.
private val customRouteCard: @Composable (Modifier, ClienteDto, (ClienteDto) -> Unit, MutableState<List<ClienteDto>>, Float, MutableState<Float>) -> Unit =
    { modifier, dto, onClientClick, localClients, itemHeightPx, dragOffset ->
        Card(
            modifier = modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            border = BorderStroke(1.dp, Color(0xFFE5E7EB))
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only this column calls onClientClick, so taps on the drag handle do not open the
                // client.
                Column(modifier = Modifier.weight(1f).clickable { onClientClick(dto) }) {
                    // Null name parts are dropped before joining, so nombre "Ana" with a null
                    // apellido gives "Ana" with no trailing space.
                    val fullName = listOfNotNull(dto.nombre, dto.apellido).joinToString(" ")
                    Text(text = fullName, color = Color.Black, fontWeight = FontWeight.Bold)
                    // The business line is left out when negocio is null, empty or only
                    // whitespace, and it is cut to one line with an ellipsis.
                    if (!dto.negocio.isNullOrBlank()) {
                        Text(
                            text = dto.negocio ?: "",
                            color = Color(0xFF6B7280),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The button's click does nothing and the handle works through pointerInput. Its
                // gesture block restarts whenever the list value or this client's id changes, and
                // detectDragReorder is then called again with the current list.
                IconButton(
                    onClick = {},
                    modifier = Modifier.pointerInput(localClients.value, dto.id) { detectDragReorder(itemHeightPx, localClients, dto, dragOffset) }
                ) {
                    Icon(Icons.Filled.Menu, contentDescription = null)
                }
            }
        }
    }

/**
 * Lazy-list item content that draws items[index] as a draggable card. Every item receives the same
 * onClientClick, localClients state and itemHeightPx.
 */
class CustomRouteItem(
    private val items: List<ClienteDto>,
    private val onClientClick: (ClienteDto) -> Unit,
    private val localClients: MutableState<List<ClienteDto>>,
    private val itemHeightPx: Float
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 1–2 of changed describe scope. When the caller left them zero, scope is compared
        // here and 4 (changed) or 2 (same) is recorded.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        // Likewise, bits 4–5 hold the index: 32 if it changed, 16 if it did not.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when bit 0 is clear and the bits for same scope (2), same index
        // (16) and 128 are set. For example, changed 128 with both unchanged gives dirty 128|2|16
        // = 146, which skips while the composer is skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // index must lie within items, or this throws.
            val dto = items[index]
            composer.startReplaceGroup(519085414)
            sourceInformation(composer, "C*299@11436L31,304@11626L29,307@11835L40,308@11926L38,310@12059L4035,301@11489L4605:ManualRouteScreen.kt#5n0ica")
            composer.startReplaceGroup(-1784374696)
            sourceInformation(composer, "CC(remember):ManualRouteScreen.kt#9igjgp")
            // The drag offset is remembered per item slot, starts at 0 pixels and survives
            // recompositions. The layer below and the card's drag handling share this one state.
            var rememberedOffset = composer.rememberedValue()
            if (rememberedOffset === Composer.Empty) {
                rememberedOffset = mutableStateOf(0.0f)
                composer.updateRememberedValue(rememberedOffset)
            }
            @Suppress("UNCHECKED_CAST")
            val dragOffset = rememberedOffset as MutableState<Float>
            composer.endReplaceGroup()
            val modifier = Modifier.fillMaxWidth()
            composer.startReplaceGroup(-1784368618)
            sourceInformation(composer, "CC(remember):ManualRouteScreen.kt#9igjgp")
            var rememberedLayer = composer.rememberedValue()
            if (rememberedLayer === Composer.Empty) {
                // The layer block is built once and reads dragOffset when the layer is drawn, so
                // offset changes redraw the row without rebuilding this block. At 0 the row is
                // drawn unchanged. Any other offset, such as -40 px, moves the row 40 px up,
                // scales it to 1.04, sets alpha to 0.92 and adds shadow elevation 18.
                rememberedLayer = { graphicsLayer: GraphicsLayerScope ->
                    val offset = dragOffset.value
                    graphicsLayer.translationY = offset
                    graphicsLayer.scaleX = if (offset != 0.0f) 1.04f else 1.0f
                    graphicsLayer.scaleY = if (offset != 0.0f) 1.04f else 1.0f
                    graphicsLayer.alpha = if (offset != 0.0f) 0.92f else 1.0f
                    graphicsLayer.shadowElevation = if (offset != 0.0f) 18.0f else 0.0f
                }
                composer.updateRememberedValue(rememberedLayer)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            val layeredModifier = modifier.graphicsLayer(rememberedLayer as GraphicsLayerScope.() -> Unit)
            // The card is a composable lambda, called in its compiled form with this item's composer.
            // It is held as a ComposableLambda: a cast to the function type would check its arity
            // (reported as 2) and fail.
            val card = customRouteCard as ComposableLambda
            // The last two arguments are this item's composer and a change mask of 0 for the card.
            card(layeredModifier, dto, onClientClick, localClients, itemHeightPx, dragOffset, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
