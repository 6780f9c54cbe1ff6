/*
 * Runs the clients screens end to end under Robolectric. app.launch starts MainActivity with the
 * code 1234, and the empty compose rule works on whatever activity is running. Tests move through
 * the app by visible text and content descriptions. They check three things: what the screen
 * shows, the server state read through app.server.withState, and either the Room pending queue or
 * the live ClientsViewModel list. app.offline and app.online switch connectivity in the middle of
 * a test, and app.pickImage answers an open picker. Each wait idles the main looper on every poll,
 * so results from Room and the network can reach the UI.
 */
package com.lorsario.cobrosnative1

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Clients list, detail, edit, add, map and nearest client, through MainActivity against the
 * stand-in (seed user 1234, Ruta Centro: María, José, Luisa, Andrés, Sofía; José is in delay,
 * María paid today).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class ClientsScreensTest {
    /**
     * Order 0 makes AppTestRule the outer rule, so its setup runs before the compose rule's setup
     * and its teardown runs after.
     */
    @get:Rule(order = 0) val app = AppTestRule()
    /**
     * The empty rule starts no activity of its own; it finds the one that app.launch starts.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /** Waits with the main looper running, so coroutines resumed from Room/OkHttp go on. */
    private fun until(timeout: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        // Main-thread work posted by coroutines or recomposition runs only when the looper is
        // idled, so the condition is checked after that work has run.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * onAllNodes returns zero or several matches without failing, so this check can be used inside
     * waits.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, substring: Boolean = false, timeout: Long = 20_000) = until(timeout) { shown(text, substring) }

    /**
     * onNode(hasScrollAction()) needs exactly one scrollable node on screen. The scroll brings the
     * target into the semantics tree before it is clicked.
     */
    private fun clickListed(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * onNode needs exactly one editable field on screen, so this helper only works where the
     * search box is the only one.
     */
    private fun search(query: String) {
        val field = compose.onNode(hasSetTextAction())
        field.performTextClearance()
        field.performTextInput(query)
    }

    /**
     * Reads every queued entry, not only the active ones, from the same database the app uses.
     */
    private fun pending(): List<PendingTransactionEntity> =
        runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app.context).pendingTransactionDao().getAllPendingTransactions() }

    /**
     * onActivity runs the block and returns after it, so clients is filled in by the time it is
     * returned. The activity's ViewModelProvider returns the ClientsViewModel stored for that
     * activity.
     */
    private fun listed(scenario: ActivityScenario<MainActivity>): List<ClienteDto> {
        var clients = emptyList<ClienteDto>()
        scenario.onActivity { clients = ViewModelProvider(it)[ClientsViewModel::class.java].clients.value }
        return clients
    }

    private fun home(): ActivityScenario<MainActivity> {
        val scenario = app.launch("1234")
        // The home screen counts as ready once "Iniciar Ruta" is shown; the longer timeout covers
        // the first launch.
        waitText("Iniciar Ruta", timeout = 40_000)
        return scenario
    }

    /** The plain list: home -> route map -> back. */
    private fun clientsList(): ActivityScenario<MainActivity> {
        // Reaches the list by going home, then to the route map, then back; waiting for the first
        // seeded client confirms the list has loaded.
        val scenario = home()
        compose.onNodeWithText("Iniciar Ruta").performScrollTo().performClick()
        compose.onNodeWithText("Ver Mapa de Ruta").performClick()
        waitText("Mapa de Clientes")
        compose.onNodeWithContentDescription("Atrás").performClick()
        waitText("María López")
        return scenario
    }

    /**
     * The search runs first so the target row is on screen before it is clicked.
     */
    private fun detailOf(name: String, query: String): ActivityScenario<MainActivity> {
        val scenario = clientsList()
        search(query)
        waitText(name)
        compose.onNodeWithText(name).performClick()
        waitText("Detalle del Cliente")
        return scenario
    }

    @Test
    fun listSearchesAndFiltersDelinquentAndPending() {
        clientsList()
        listOf("José Martínez", "Luisa Fernández", "Andrés Gómez").forEach { assertTrue(it, shown(it)) }
        search("panader")
        until { !shown("María López") }
        assertTrue(shown("José Martínez"))
        search("1003")
        until { !shown("José Martínez") }
        assertTrue(shown("Luisa Fernández"))

        compose.onNodeWithContentDescription("Atrás").performClick()
        waitText("Clientes Morosos")
        compose.onNodeWithText("Clientes Morosos").performScrollTo().performClick()
        waitText("Clientes en Mora (1)")
        assertTrue(shown("José Martínez"))

        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.onNodeWithText("Iniciar Ruta").performScrollTo().performClick()
        compose.onNodeWithText("Ver Lista").performClick()
        waitText("Pendientes de Hoy (4)")
        assertFalse(shown("María López"))
    }

    @Test
    fun detailRecordsVisitWithPosition() {
        // The GPS fix is simulated before the detail screen opens, and the final check on lat
        // confirms the recorded visit carries this position.
        val lm = app.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.61; longitude = -74.08; accuracy = 5f; time = System.currentTimeMillis()
        })
        detailOf("José Martínez", "Martínez")
        clickListed("Notificar NO pago")
        compose.onNodeWithText("No tiene dinero").performClick()
        compose.onNode(hasSetTextAction() and hasText("Comentario (opcional)")).performTextInput("Vuelve el viernes")
        compose.onNodeWithText("Registrar").performClick()
        // The visit reaches the server asynchronously after Registrar is tapped, so the server
        // state is polled rather than read once.
        until { app.server.withState { s -> s.visitas.any { it.clienteId == 2 } } }
        val visit = app.server.withState { s -> s.visitas.single { it.clienteId == 2 } }
        assertEquals("No tiene dinero", visit.motivo)
        assertEquals("Vuelve el viernes", visit.comentario)
        assertEquals(4.61, visit.lat!!, 1e-6)
    }

    @Test
    fun photoUploadShowsMessage() {
        val scenario = detailOf("María López", "María")
        compose.onNodeWithText("Cambiar foto").performClick()
        compose.waitForIdle()
        app.pickImage(scenario)
        waitText("Foto actualizada")
        assertTrue(app.server.withState { s -> s.clientes.first { it.id == 1 }.fotoUrl != null })
    }

    @Test
    fun editSavesOnlineAndQueuesOffline() {
        detailOf("Luisa Fernández", "Luisa")
        clickListed("Modificar cliente")
        waitText("Modificar Cliente")
        // The field is found by its current prefilled text, so the match depends on the seeded
        // values.
        compose.onNode(hasSetTextAction() and hasText("Luisa")).performTextReplacement("Luisa María")
        clickListed("GUARDAR CAMBIOS")
        waitText("Detalle del Cliente")
        until { app.server.withState { s -> s.clientes.first { it.id == 3 }.nombre == "Luisa María" } }
        waitText("Luisa María Fernández")

        app.offline()
        clickListed("Modificar cliente")
        waitText("Modificar Cliente")
        compose.onNode(hasSetTextAction() and hasText("Fernández")).performTextReplacement("Fernández Ruiz")
        clickListed("GUARDAR CAMBIOS")
        waitText("Detalle del Cliente")
        until { pending().any { it.type == "UPDATE_CLIENT" } }
        assertEquals("Fernández", app.server.withState { s -> s.clientes.first { it.id == 3 }.apellido })

        // Back online, the list's sync replays the queued edit.
        app.online()
        compose.onNodeWithContentDescription("Atrás").performClick()
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        until { app.server.withState { s -> s.clientes.first { it.id == 3 }.apellido == "Fernández Ruiz" } }
    }

    @Test
    fun addClientOnlineThenOfflineWithProvisionalId() {
        val scenario = clientsList()
        compose.onNodeWithContentDescription("Agregar cliente").performClick()
        waitText("Nuevo Cliente")
        compose.onNode(hasSetTextAction() and hasText("Ej: Juan Pueblo")).performTextInput("Nora")
        compose.onNode(hasSetTextAction() and hasText("Ej: Perez")).performTextInput("Paz")
        // The picked photo shows its preview and goes up with the client.
        compose.onNodeWithText("Seleccionar foto").performScrollTo().performClick()
        compose.waitForIdle()
        app.pickImage(scenario)
        compose.onNodeWithContentDescription("Foto seleccionada").assertExists()
        compose.onNodeWithText("GUARDAR CLIENTE").performScrollTo().performClick()
        // The check requires the new client on the server to carry cobroId 1 and a photo URL.
        until { app.server.withState { s -> s.clientes.any { it.nombre == "Nora" && it.cobroId == 1 && it.fotoUrl != null } } }
        waitText("Buscar por nombre, cédula o negocio")
        search("Nora")
        waitText("Nora Paz")

        app.offline()
        compose.onNodeWithContentDescription("Agregar cliente").performClick()
        waitText("Nuevo Cliente")
        compose.onNode(hasSetTextAction() and hasText("Ej: Juan Pueblo")).performTextInput("Olga")
        compose.onNode(hasSetTextAction() and hasText("Ej: Perez")).performTextInput("Vera")
        compose.onNodeWithText("GUARDAR CLIENTE").performScrollTo().performClick()
        waitText("Buscar por nombre, cédula o negocio")
        search("Olga")
        waitText("Olga Vera")
        // The id is read from the view model, because the provisional id is never shown on screen.
        assertTrue(listed(scenario).single { it.nombre == "Olga" }.id < 0)
        assertTrue(pending().any { it.type == "ADD_CLIENT" })

        app.online()
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        until { app.server.withState { s -> s.clientes.any { it.nombre == "Olga" } } }
        val serverId = app.server.withState { s -> s.clientes.single { it.nombre == "Olga" }.id }
        until { listed(scenario).filter { it.nombre == "Olga" }.map { it.id } == listOf(serverId) }
        assertTrue(shown("Olga Vera"))
    }

    @Test
    fun mapOpensGeoIntent() {
        detailOf("María López", "María")
        clickListed("Ver en mapa")
        waitText("Ubicación del Cliente")
        assertTrue(shown("4.609700, -74.081700"))
        compose.onNodeWithText("Abrir mapa").performClick()
        val intent = shadowOf(app.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.data.toString(), intent.data.toString().startsWith("geo:4.6097,-74.0817"))
    }

    @Test
    fun nearestClientIsOpenedFromHome() {
        val lm = app.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.6179; longitude = -74.0702; accuracy = 5f; time = System.currentTimeMillis()
        })
        val scenario = home()
        until { listed(scenario).size == 5 }
        compose.onNodeWithText("Iniciar Ruta").performScrollTo().performClick()
        compose.onNodeWithText("Ver Más Cercanos").performClick()
        waitText("Detalle del Cliente")
        assertTrue(shown("Sofía Herrera"))
    }
}
