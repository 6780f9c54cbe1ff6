package com.lorsario.cobrosnative1

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import cobrosstub.Pago
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Manual route (who paid on the last collection day, in payment order) and custom route (drag,
 * save, shown again), through MainActivity against the stand-in (seed user 1234, cobro 1).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class RoutesTest {
    @get:Rule(order = 0) val app = AppTestRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private fun waitText(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /** Logs in as 1234 and waits for the first sync to be stored. */
    private fun loginHome() {
        app.launch("1234")
        waitText("Carlos Ruiz")
        compose.waitUntil(20_000) {
            compose.onAllNodesWithText("Última sincronización", substring = true).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodesWithText("Última sincronización: Nunca").fetchSemanticsNodes().isEmpty()
        }
    }

    /** Pays the next open cuota of [prestamoId] on [day] at [time], as the collector did then. */
    private fun payOn(prestamoId: Int, day: LocalDate, time: LocalTime) = app.server.withState { s ->
        val p = s.prestamo(prestamoId)!!
        val at = day.atTime(time)
        p.cuotas.first { it.fechaPago == null }.apply { fechaPago = at; montoPagado = p.valorCuota }
        s.pagos += Pago(s.nextId("pago"), p.id, p.cobroId, p.valorCuota, at, "cuota")
        s.touch(p)
    }

    @Test
    fun manualRouteListsLastCollectionDayInPaymentOrder() {
        // Yesterday holds only the test's payments: the seeded ones of loans 101 and 104 from
        // yesterday on are moved a day earlier.
        val day = LocalDate.now().minusDays(1)
        app.server.withState { s ->
            listOf(101, 104).forEach { id ->
                s.prestamo(id)!!.cuotas.filter { it.fechaPago != null && !it.fechaPago!!.toLocalDate().isBefore(day) }
                    .forEach { it.fechaPago = day.minusDays(1).atTime(9, 30) }
            }
        }
        payOn(102, day, LocalTime.of(11, 15))
        payOn(104, day, LocalTime.of(8, 5))
        payOn(101, day, LocalTime.of(9, 40))

        loginHome()
        compose.onNodeWithText("Ruta Manual").performScrollTo().performClick()
        waitText("Sofía Herrera")
        waitText("María López")
        waitText("José Martínez")
        val order = listOf("Sofía Herrera", "María López", "José Martínez").sortedBy { top(it) }
        assertEquals(listOf("Sofía Herrera", "María López", "José Martínez"), order)
        // Luisa paid her last cuota long before: she is not on this day's route.
        assertEquals(0, compose.onAllNodesWithText("Luisa Fernández").fetchSemanticsNodes().size)

        // A tap opens the client.
        compose.onNodeWithText("María López").performClick()
        waitText("Detalle del Cliente")
    }

    @Test
    fun customRouteIsReorderedByDragSavedAndShownAgain() {
        val names = listOf("María López", "José Martínez", "Luisa Fernández", "Andrés Gómez", "Sofía Herrera")
        fun shown() = names.filter { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }.sortedBy { top(it) }
        loginHome()
        compose.onNodeWithText("Ruta Personalizada").performScrollTo().performClick()
        compose.waitUntil(20_000) { shown().size >= 3 }
        val before = shown().take(3)

        // The first client's handle (the row's button with no label) dragged two rows down.
        val handles = compose.onAllNodes(hasClickAction() and SemanticsMatcher("no label") {
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        })
        val rowHeight = top(before[1]) - top(before[0])
        handles[0].performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(0f, rowHeight * 2 / 10)) }
            up()
        }
        val expected = listOf(before[1], before[2], before[0])
        compose.waitUntil(10_000) { shown().take(3) == expected }

        compose.onNodeWithText("Guardar").performClick()
        compose.onNodeWithContentDescription("Atrás").performClick()
        waitText("Ruta Personalizada")
        compose.onNodeWithText("Ruta Personalizada").performScrollTo().performClick()
        compose.waitUntil(20_000) { shown().size >= 3 }
        // Opened again, the screen shows the saved order.
        compose.waitUntil(20_000) { shown().take(3) == expected }
    }
}
