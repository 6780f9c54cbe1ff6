/*
 * Drives MainActivity end to end under Robolectric against the in-process API server that
 * AppTestRule starts and reseeds before each test. The helpers find nodes by substring text or
 * content description, and they press dialer keys through click semantics. Each test is a chain of
 * dial, wait for text and assert, checking TokenStore, started services or the server's state.
 * AppTestRule runs at order 0, so the server, database, session and permissions are reset before
 * the empty compose rule attaches to the activity that app.launch starts. Tests that need a saved
 * PIN first call loginAndClose and then relaunch, sometimes with the server stopped or replaced by
 * their own.
 */
package com.lorsario.cobrosnative1

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import cobrosstub.VersionInfo
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Start, update check, login on the dialer, logout and back, through MainActivity against the
 * stand-in (seed: 1234 Carlos Ruiz, cobro 1; 5678 Ana Torres with password clave123; 2468 Jorge
 * Díaz with cobros 2 and 3; 9999 inactive).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class StartLoginTest {
    /**
     * Order 0 makes the reset and the permission grants happen first; the rule also closes every
     * scenario it launched once the test ends.
     */
    @get:Rule(order = 0) val app = AppTestRule()
    /**
     * The empty rule launches nothing; it reads whatever Compose tree the activity started by
     * app.launch shows.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * A getter, so each use builds a new TokenStore on the current application context rather than
     * holding one across tests.
     */
    private val store get() = TokenStore(app.context)

    /**
     * Polls until at least one node's text contains [text], so a label that only includes the
     * string also matches; the test fails after [timeout] ms, 20 s by default.
     */
    private fun waitText(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * The inverse of waitText: waits until no node contains [text], which confirms that a dialog
     * or panel has closed.
     */
    private fun waitGone(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * A check with no wait, used in assertions after something else has already been awaited.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * The keypad counts as ready once the call button, described as Llamar, exists.
     */
    private fun waitKeypad() = compose.waitUntil(20_000) {
        compose.onAllNodesWithContentDescription("Llamar").fetchSemanticsNodes().isNotEmpty()
    }

    // The dialer is taller than Robolectric's default screen, so its keys are pressed through their
    // click action rather than a touch at their place.
    private fun press(node: SemanticsNodeInteraction) = node.performSemanticsAction(SemanticsActions.OnClick)

    /** Types [entry] on the keypad and presses the green button. */
    private fun dial(entry: String) {
        waitKeypad()
        // Each character goes to the first node whose text is exactly that key and that has a
        // click action, so a matching label that cannot be clicked is skipped.
        entry.forEach { key -> press(compose.onAllNodes(hasText(key.toString()) and hasClickAction()).onFirst()) }
        press(compose.onNodeWithContentDescription("Llamar"))
    }

    /**
     * Presses Backspace [length] times, emptying the entry after a refused PIN so the next dial
     * starts from nothing.
     */
    private fun clearEntry(length: Int) = repeat(length) { press(compose.onNodeWithContentDescription("Backspace")) }

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // Goes through the dispatcher so the back handlers the screens registered receive the
        // event, then lets recomposition settle.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The user grants what the screen just asked for. */
    private fun grantRequested(scenario: ActivityScenario<MainActivity>) {
        // Lets the screen issue its permission request before that request is read.
        compose.waitForIdle()
        // Grants at the shadow application first, so any check the activity makes after the result
        // finds the permissions held.
        app.grantAll()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
    }

    /**
     * Drains the shadow's queue of started-service intents; each call consumes them, so a later
     * call returns only starts made since.
     */
    private fun startedServices(): List<Intent> {
        val shadow = shadowOf(app.context as Application)
        // The sequence ends at the first null, which means the queue is empty.
        return generateSequence { shadow.nextStartedService }.toList()
    }

    @Test
    fun permissionsGateThenLoginThenHomeAndTheServiceReportsThePosition() {
        // Starts from a device holding none of the app's permissions, so the permission gate shows
        // first.
        shadowOf(app.context as Application).denyPermissions(*AppTestRule.ALL_PERMISSIONS)
        val scenario = app.launch()
        waitText("Permisos requeridos")
        compose.onNodeWithText("Conceder permisos").performClick()
        // From Android 11 a request that mixes background location with the foreground one is
        // ignored: background location is asked alone, once the others are granted.
        val background = Manifest.permission.ACCESS_BACKGROUND_LOCATION
        compose.waitForIdle()
        // The first request holds the foreground permissions without background location.
        scenario.onActivity { assertFalse(background in shadowOf(it).lastRequestedPermission.requestedPermissions) }
        grantRequested(scenario)
        compose.waitForIdle()
        // Once those are granted, background location is the only permission asked.
        scenario.onActivity { assertEquals(listOf(background), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
        grantRequested(scenario)
        waitGone("Permisos requeridos")
        // Passing the gate starts the location service even before any login.
        assertTrue(startedServices().any { it.component?.className == LocationService::class.java.name })

        dial("1234")
        waitText("Carlos Ruiz")
        waitText("Resultados de Hoy")
        // A stored session id shows that the login finished, not just that the screen changed.
        assertTrue(runBlocking { store.getSid() } != null)
        // The latest start after login is the location service; its intent is reused below to
        // build the service.
        val service = startedServices().last()
        assertEquals(LocationService::class.java.name, service.component?.className)

        // The started service reports the current fix to the server.
        val lm = app.context.getSystemService(LocationManager::class.java)
        // Enables GPS and feeds it a fix, so the service has a position to send.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.61; longitude = -74.08; time = System.currentTimeMillis()
        })
        // Robolectric does not run a started service by itself, so the service is created here and
        // given a start command with the captured intent.
        val controller = Robolectric.buildService(LocationService::class.java, service).create().startCommand(0, 1)
        // waitUntil is used for its timeout; the condition reads server state, not the UI.
        compose.waitUntil(20_000) { app.server.withState { s -> s.ubicaciones.isNotEmpty() } }
        // Destroys the service so its location updates stop before the next test.
        controller.destroy()
    }

    @Test
    fun wrongAndInactivePinsShowTheirErrors() {
        app.launch()
        // 1111 is not one of the seeded PINs, so the server refuses it.
        dial("1111")
        waitText("Código incorrecto")
        // Empties the four digits before the next PIN is dialed.
        clearEntry(4)
        // 9999 is the seeded inactive user.
        dial("9999")
        waitText("Usuario inactivo o suspendido")
        // Neither refusal leaves a session in the store.
        assertNull(runBlocking { store.getSid() })
    }

    @Test
    fun anEntryThatIsNoPinIsDialed() {
        val scenario = app.launch()
        // This entry is expected to be placed as a phone call instead of being tried as a login.
        dial("112")
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val call = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CALL, call.action)
            assertEquals("tel:112", call.dataString)
        }
    }

    @Test
    fun passwordStepRefusesAWrongPasswordAndAcceptsTheRightOne() {
        app.launch()
        dial("5678")
        waitText("Hola, Ana Torres")
        // The password field is the only node on this step that accepts text.
        compose.onNode(hasSetTextAction()).performTextReplacement("mala")
        compose.onNodeWithText("Ingresar").performClick()
        waitText("Contraseña incorrecta")

        // Pressing call again logs in with the PIN still entered, which brings the password step
        // back.
        press(compose.onNodeWithContentDescription("Llamar"))
        waitText("Hola, Ana Torres")
        compose.onNode(hasSetTextAction()).performTextReplacement("clave123")
        compose.onNodeWithText("Ingresar").performClick()
        waitText("Resultados de Hoy")
        // The right password is cached, which the reuse test below depends on.
        assertEquals("clave123", runBlocking { store.getCachedPassword() })
    }

    @Test
    fun aPasswordGivenWithinEightHoursIsReused() {
        // Stores the password as given now, so the login that follows skips the password step.
        runBlocking { store.savePasswordAuth("clave123") }
        app.launch()
        dial("5678")
        waitText("Resultados de Hoy")
        waitText("Ana Torres")
    }

    @Test
    fun twoCobrosAskWhichOneAndKeepTheChoice() {
        app.launch()
        dial("2468")
        // PIN 2468 has two cobros, so a route picker appears instead of Home.
        waitText("Seleccione la ruta")
        waitText("Ruta Norte")
        compose.onNodeWithText("Ruta Sur").performClick()
        waitText("Resultados de Hoy")
        // The chosen route's id is kept; Ruta Sur is cobro 3 in the seed.
        assertEquals(3, runBlocking { store.getCobroId() })
    }

    /** Logs in as 1234, waits for the login sync and closes the app. */
    private fun loginAndClose() {
        // With the PIN passed as an extra, the app logs in without the dialer.
        val scenario = app.launch("1234")
        waitText("Resultados de Hoy")
        // Waits until the last-sync line no longer reads Nunca, so the login's sync has finished
        // before the app closes.
        waitGone("Última sincronización: Nunca")
        // Closing leaves the stored session and PIN in place for the relaunch.
        scenario.close()
    }

    @Test
    fun aRelaunchShowsTheDialerWhereOfflineOnlyTheSavedPinLogsIn() {
        loginAndClose()
        // Stops the server, so every request fails with a connection error.
        app.offline()
        app.launch()
        // A PIN other than the saved one has nothing to fall back on offline.
        dial("4321")
        waitText("No se pudo conectar y no hay código guardado")
        clearEntry(4)
        // The saved PIN logs in without reaching the server.
        dial("1234")
        waitText("Resultados de Hoy")
        waitText("Carlos Ruiz")
    }

    @Test
    fun anAnswerTheAppCannotReadIsAnErrorNotTheOfflineLogin() {
        loginAndClose()
        // A server whose login answer has other types (cobros is no list): it was reached, so the
        // saved PIN does not log in offline.
        app.withOwnServer({ app.reply(it, """{"success":true,"sid":"abc","cobros":"Ruta Centro"}""") }) {
            app.launch()
            dial("1234")
            waitText("No se pudo conectar")
            // The saved PIN must not have logged in.
            assertFalse(shown("Resultados de Hoy"))
        }
    }

    @Test
    fun entriesQueuedOfflineAreSentOnceByTheSyncsOfTheNextLogin() {
        loginAndClose()
        // Counts the multas the server holds for loans 101 and 102, in that order.
        fun multas() = app.server.withState { s -> listOf(101, 102).map { s.prestamo(it)!!.multas.size } }
        val before = multas()
        app.offline()
        // The same database the app uses, so the rows queued here are the ones its syncs find.
        val database = AppDatabase.getDatabase(app.context)
        runBlocking {
            // With the server down, each multa is queued locally, as the app would queue it.
            val repository = ClientsRepository(store, database)
            repository.addMulta(101, 2000.0, "Atraso")
            repository.addMulta(102, 3000.0, "Atraso")
        }
        // Restarts the server on the same port with the state it had.
        app.online()
        app.launch()
        dial("1234")
        waitText("Resultados de Hoy")
        // The login's sync and Home's both push the queue.
        compose.waitUntil(20_000) { runBlocking(Dispatchers.IO) { database.pendingTransactionDao().getAllPendingTransactions().isEmpty() } }
        // A second pass over the same rows would send within this second.
        Thread.sleep(1_000)
        // Each loan gained exactly one multa, so neither sync sent an entry twice.
        assertEquals(before.map { it + 1 }, multas())
    }

    @Test
    fun aLongPressOnNineSendsThePanicAlertFromTheStartDialer() {
        loginAndClose()
        // Gives the alert a position to carry; its latitude is asserted below.
        val lm = app.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 4.61; longitude = -74.08 })
        app.launch()
        waitKeypad()
        // The long press goes through semantics for the same reason the taps go through OnClick.
        compose.onAllNodes(hasText("9") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnLongClick)
        // Calling waitForIdle inside the condition lets pending coroutines and the toast run
        // before each check.
        compose.waitUntil(20_000) { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Alerta de pánico enviada" }
        // single() also asserts that exactly one alert was sent.
        val alert = app.server.withState { s -> s.alertas.single() }
        assertEquals(4.61, alert.lat!!, 1e-6)
        assertEquals("PANIC", alert.tipo)
    }

    @Test
    fun theLocationGateStartsTheServiceWhenItPasses() {
        val scenario = app.launch()
        waitKeypad()
        // Location is denied after launch, so the dialer shows but the login meets a location
        // gate.
        shadowOf(app.context as Application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        dial("1234")
        waitText("Activar ubicación")
        // Drains the services started so far, so the assertion below sees only the starts made
        // after the gate passes.
        startedServices()
        compose.onNodeWithText("Conceder permiso").performClick()
        grantRequested(scenario)
        waitText("Resultados de Hoy")
        // Exactly one start follows, and it is the location service.
        assertEquals(listOf(LocationService::class.java.name), startedServices().map { it.component?.className })
    }

    @Test
    fun aForcedUpdateCannotBeDismissedAndOpensTheUrl() {
        val url = "https://www.cobros-server.example/app/cobros-2.apk"
        // Sets the version the server reports before launch, since the check runs at start.
        app.server.withState { it.version = VersionInfo(2, true, "Nueva versión", "Actualice para continuar", url) }
        val scenario = app.launch()
        waitText("Actualice para continuar")
        // A forced update offers no button to dismiss it.
        assertFalse(shown("Más tarde"))
        compose.onNodeWithText("Actualizar").performClick()
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
        // The dialog stays after the URL is opened.
        assertTrue(shown("Actualice para continuar"))
    }

    @Test
    fun anOptionalUpdateCanBeLeftForLater() {
        // The same check with the second argument false, which the test expects to allow Más
        // tarde.
        app.server.withState { it.version = VersionInfo(2, false, null, "Hay una versión nueva", "https://x.example/a.apk") }
        app.launch()
        waitText("Hay una versión nueva")
        compose.onNodeWithText("Más tarde").performClick()
        waitGone("Hay una versión nueva")
    }

    @Test
    fun logoutReturnsToLoginClearsTheStoreAndStopsTheService() {
        app.launch("1234")
        waitText("Carlos Ruiz")
        // Perfil holds the logout entry.
        compose.onNodeWithContentDescription("Perfil").performClick()
        // The entry sits below the first view, so it is scrolled to before the click.
        compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        waitKeypad()
        // The sid is cleared asynchronously, so the store is polled.
        compose.waitUntil(20_000) { runBlocking { store.getSid() } == null }
        assertNull(runBlocking { store.getPin() })
        // Only the first stopped service is checked.
        val stopped = shadowOf(app.context as Application).nextStoppedService
        assertEquals(LocationService::class.java.name, stopped.component?.className)
    }

    @Test
    fun backClosesTheInnermostPanelFirstAndFinishesFromHome() {
        val scenario = app.launch("1234")
        waitText("Carlos Ruiz")
        compose.onNodeWithText("Iniciar Ruta").performScrollTo().performClick()
        compose.onNodeWithText("Ver Mapa de Ruta").performClick()
        waitText("Mapa de Clientes")
        // Back closes the map first and leaves the route list.
        back(scenario)
        waitGone("Mapa de Clientes")
        waitText("María López")
        compose.onAllNodesWithText("María López").onFirst().performClick()
        waitText("Detalle del Cliente")
        // Scrolls the detail's scrollable container until Ver en mapa is composed and can be
        // clicked.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Ver en mapa"))
        compose.onNodeWithText("Ver en mapa").performClick()
        waitText("Ubicación del Cliente")

        // Each back closes only the innermost panel: the location view, then the detail, then the
        // route list.
        back(scenario)
        waitText("Detalle del Cliente")
        assertFalse(shown("Ubicación del Cliente"))
        back(scenario)
        waitGone("Detalle del Cliente")
        waitText("María López")
        back(scenario)
        waitText("Resultados de Hoy")

        // Back to Home clears the delinquent list: the route's list shows today's pending clients.
        compose.onNodeWithText("Clientes Morosos").performScrollTo().performClick()
        waitText("Clientes en Mora")
        back(scenario)
        compose.onNodeWithText("Iniciar Ruta").performScrollTo().performClick()
        compose.onNodeWithText("Ver Lista").performClick()
        waitText("Pendientes de Hoy")
        back(scenario)
        // The API log list closes back to Perfil.
        compose.onNodeWithContentDescription("Perfil").performClick()
        // The log list is scrolled to within Perfil; Limpiar shows once it is open.
        compose.onNodeWithText("Ver registros de API").performScrollTo().performClick()
        waitText("Limpiar")
        back(scenario)
        // Back from the log returns to Perfil, where Cerrar sesión is shown.
        waitText("Cerrar sesión")
        back(scenario)
        waitText("Resultados de Hoy")
        // Back finishes the activity only from Home; both reads happen in one onActivity, before
        // and after the press.
        scenario.onActivity { activity ->
            assertFalse(activity.isFinishing)
            activity.onBackPressedDispatcher.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }
}
