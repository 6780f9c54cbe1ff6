/*
 * Drives MainActivity through Robolectric to check Home's totals, the results screen, expenses,
 * system status, the API log list and the profile photo against the test server's state. Each test
 * logs in through loginHome, acts on the UI through the compose rule, and computes the amounts it
 * expects from app.server.withState, formatted by money so they match the screen text exactly. The
 * wait helpers poll until a condition holds or the timeout passes, because syncs, uploads and
 * queued sends finish asynchronously. Some tests also read the app's Room database or TokenStore
 * directly to check what was stored locally.
 */
package com.lorsario.cobrosnative1

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import cobrosstub.StubState
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Home, results, expenses, API logs, system status and profile, through MainActivity against the
 * stand-in (seed user 1234 = Carlos Ruiz, cobro 1).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class HomeScreensTest {
    /**
     * Order 0 makes AppTestRule the outer rule, so its setup runs before the compose rule's and
     * its teardown after it; the empty compose rule starts no activity and attaches to the one
     * app.launch starts.
     */
    @get:Rule(order = 0) val app = AppTestRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Returns once any node's text matches; money amounts pass substring = false so a shorter
     * amount cannot be satisfied by a longer one that contains it.
     */
    private fun waitText(text: String, substring: Boolean = true, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for the stand-in's state, letting the main looper run meanwhile. */
    private fun waitServer(condition: (StubState) -> Boolean) = compose.waitUntil(20_000) {
        compose.waitForIdle()
        app.server.withState(condition)
    }

    /**
     * The inverse of waitText: returns once no node contains the text, used to see a placeholder
     * replaced or a list emptied.
     */
    private fun waitGone(text: String, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Uses the app's own CurrencyUtils so expected strings get the same symbol and grouping as the
     * screen.
     */
    private fun money(amount: Double) = CurrencyUtils.formatCurrency(amount, "$", "COP")

    private fun button(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    /**
     * Returns the scenario so callers can pass it to app.pickImage; waiting for both the user name
     * and the Cobrado Hoy label means Home has rendered before a test reads or taps anything.
     */
    private fun loginHome(): ActivityScenario<MainActivity> {
        val scenario = app.launch("1234")
        waitText("Carlos Ruiz")
        waitText("Cobrado Hoy")
        return scenario
    }

    private fun fillExpense(scenario: ActivityScenario<MainActivity>, description: String, amount: String) {
        button("Agregar Gasto").performClick()
        waitText("Nuevo Gasto")
        // The form's text fields in composition order: index 0 takes the description, index 1 the
        // amount.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(description)
        fields[1].performTextInput(amount)
        // No receipt yet: saving stays disabled.
        compose.onNodeWithText("Guardar Gasto").assertIsNotEnabled()
        // waitForIdle lets the click's effects run before app.pickImage answers with an image on
        // the scenario.
        button("Adjuntar comprobante").performClick()
        compose.waitForIdle()
        app.pickImage(scenario)
        waitText("Comprobante adjunto")
        // The other side of the rule checked above: with a receipt attached, saving must be
        // allowed.
        button("Guardar Gasto").assertIsEnabled().performClick()
    }

    @Test
    fun homeShowsUserNameAndTodaysTotals() {
        loginHome()
        val today = LocalDate.now()
        // Expected totals come from the server's payments and expenses of cobro 1 dated today, not
        // from fixed numbers, so the test holds on any day it runs.
        val (cobrado, gastos) = app.server.withState { s ->
            s.pagos.filter { it.cobroId == 1 && it.fecha.toLocalDate() == today }.sumOf { it.monto } to
                s.gastos.filter { it.cobroId == 1 && it.fecha.toLocalDate() == today }.sumOf { it.monto }
        }
        waitText(money(cobrado), substring = false)
        waitText(money(gastos), substring = false)
        // After the login sync the time replaces "Nunca".
        waitText("Última sincronización")
        waitGone("Última sincronización: Nunca")
    }

    @Test
    fun resultsShowAPaymentMadeInTheTestAndKeepEveryLoanAfterASync() {
        loginHome()
        // Today's collected total before the test's abono; later the screen must show this plus
        // 7000.
        val before = app.server.withState { s ->
            s.pagos.filter { it.cobroId == 1 && it.fecha.toLocalDate() == LocalDate.now() }.sumOf { it.monto }
        }
        // The login sync is stored first, so it cannot overwrite the payment.
        waitGone("Última sincronización: Nunca")
        waitText(money(before), substring = false)
        // Built on the same TokenStore and database as the running app, so the abono goes through
        // the app's own storage while the screen stays open.
        val repository = ClientsRepository(TokenStore(app.context), AppDatabase.getDatabase(app.context))
        // Adds 7000 to loan 102; the Result must report success before the manual sync is started.
        val result = runBlocking { repository.addAbono(102, 7000.0, null, null) }
        assertTrue(result.isSuccess)
        // The sync from Estado del Sistema keeps every loan of the cobro, the one paid and the others.
        button("Estado del Sistema").performClick()
        button("Sincronizar ahora").performClick()
        waitText("Sincronización completada")
        val loans = runBlocking { AppDatabase.getDatabase(app.context).loanDao().getAllLoans() }
        // Exactly 101 to 104 must remain: a missing id means the sync dropped a loan it did not
        // change.
        assertEquals(setOf(101, 102, 103, 104), loans.map { it.id }.toSet())
        compose.onNodeWithContentDescription("Volver").performClick()

        button("Ver Resultados").performClick()
        waitText("Resumen del Día")
        // The results total must include the abono, e.g. a total of 12000 before would show 19000.
        waitText(money(before + 7000.0), substring = false)
        compose.onNodeWithText("Cobrado Hoy").performClick()
        waitText("Historial: Cobrado Hoy")
        // The payment's entries beside the seed's cuota paid today.
        waitText("José Martínez - ")
        waitText("María López - Cuota 10")
        // The abono's own push and the sync's ran side by side: one payment reached the server.
        assertEquals(1, app.server.withState { s -> s.pagos.count { it.prestamoId == 102 && it.monto == 7000.0 } })
    }

    @Test
    fun expensesOnlineReachTheServerAndHomesFigures() {
        val scenario = loginHome()
        // The session id saved at login; the non-null assertion fails the test if none was stored.
        val sid = runBlocking { TokenStore(app.context).getSid()!! }
        // Reads caja_actual straight from the API with that session, so the server's balance is
        // checked apart from what Home shows.
        fun cajaOnServer() = runBlocking { ApiService.api.getCobroDetalle(sid, 1).body()!!.data!!.caja_actual!!.toDouble() }
        val caja = cajaOnServer()
        val gastos = app.server.withState { s -> s.gastos.filter { it.cobroId == 1 && it.fecha.toLocalDate() == LocalDate.now() }.sumOf { it.monto } }
        waitText(money(caja), substring = false)
        fillExpense(scenario, "Almuerzo ruta", "12000")
        // Waiting until the first expense is on the server, with its receipt URL set, before
        // starting the second keeps the two sends from overlapping.
        waitServer { s -> s.gastos.any { it.descripcion == "Almuerzo ruta" && it.monto == 12000.0 && it.comprobanteUrl != null } }
        waitText("Carlos Ruiz")
        fillExpense(scenario, "Parqueadero centro", "4500")
        waitServer { s -> s.gastos.any { it.descripcion == "Parqueadero centro" } }
        // Back on Home, Gastos Hoy and Caja Actual count both.
        assertEquals(caja - 16500.0, cajaOnServer(), 0.01)
        // 12000 + 4500 = 16500 is added to today's expenses and taken from the caja, e.g. a caja
        // of 500000 must show 483500.
        waitText(money(gastos + 16500.0), substring = false)
        waitText(money(caja - 16500.0), substring = false)
    }

    @Test
    fun expenseOfflineIsQueuedShownInSystemStatusAndSynced() {
        val scenario = loginHome()
        // Going offline before filling the form makes the save take the queued path instead of
        // sending.
        app.offline()
        fillExpense(scenario, "Peaje", "3500")
        waitText("Carlos Ruiz")

        button("Estado del Sistema").performClick()
        // The count (1) confirms exactly one queued transaction, listed with its ADD_EXPENSE type
        // while the screen reports no connection.
        waitText("Cola pendiente (1)")
        waitText("ADD_EXPENSE")
        waitText("Sin conexión")
        assertTrue(app.server.withState { s -> s.gastos.none { it.descripcion == "Peaje" } })

        // With the server back, showing Home sends it.
        app.online()
        // Returning to Home is what sends the queue, so the server is put back online first.
        compose.onNodeWithContentDescription("Volver").performClick()
        waitServer { s -> s.gastos.any { it.descripcion == "Peaje" && it.monto == 3500.0 } }
    }

    @Test
    fun logsListShowsTheSyncCallsAndClears() {
        // OkHttp writes its own log (the device log) through java.util.logging.
        val deviceLog = mutableListOf<String>()
        // Collects every message OkHttp logs; the list is synchronized because publish can run on
        // OkHttp's threads while the test reads it.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(deviceLog) { deviceLog += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        // Attached before login so the login request's logging is captured as well.
        val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(handler) }
        loginHome()
        compose.onNodeWithContentDescription("Perfil").performClick()
        waitText("Ver registros de API")
        button("Ver registros de API").performClick()
        waitText("sync_data.php")
        // Loggers obtained by name are shared process-wide, so the handler is removed once the
        // sync call has been listed.
        okHttpLogger.removeHandler(handler)
        // The PIN and the session id (in the login's answer and the sync's query) are logged masked,
        // and a release build writes no request or answer to the device log.
        val sid = runBlocking { TokenStore(app.context).getSid()!! }
        // first() takes the Flow's current list of stored logs.
        val logs = runBlocking { AppDatabase.getDatabase(app.context).apiLogDao().getAllLogs().first() }
        // single() also requires exactly one login entry, whose body must be exactly the masked
        // PIN.
        assertEquals("pin=***", logs.single { "mobile_auth.php" in it.url }.requestBody)
        assertTrue(logs.any { "sid=***" in it.url })
        // The real session id must appear in no log's URL, request or response; orEmpty covers
        // null bodies.
        assertTrue(logs.none { log -> listOf(log.url, log.requestBody, log.responseBody).any { sid in it.orEmpty() } })
        // Debug builds are exempt from the device-log rule; only a release build must keep the PIN
        // and sid out of it.
        assertTrue(BuildConfig.DEBUG || synchronized(deviceLog) { deviceLog.none { "pin=" in it || sid in it } })
        compose.onNodeWithText("Limpiar").performClick()
        waitGone("sync_data.php")
    }

    @Test
    fun profilePhotoUploads() {
        val scenario = loginHome()
        compose.onNodeWithContentDescription("Perfil").performClick()
        waitText("Cambiar foto de perfil")
        button("Cambiar foto de perfil").performClick()
        compose.waitForIdle()
        app.pickImage(scenario)
        waitText("Foto de perfil actualizada")
        // Only the key prefix is checked, since the rest of the uploaded name is not set by the
        // test.
        assertTrue(app.server.withState { s -> s.uploads.keys.any { it.startsWith("usuario_") } })
    }

    @Test
    fun profilePhotoUploadOfflineShowsTheError() {
        val scenario = loginHome()
        compose.onNodeWithContentDescription("Perfil").performClick()
        waitText("Cambiar foto de perfil")
        // Going offline only after the profile has loaded makes the upload alone fail.
        app.offline()
        button("Cambiar foto de perfil").performClick()
        compose.waitForIdle()
        app.pickImage(scenario)
        waitText("Error al subir la foto")
    }
}
