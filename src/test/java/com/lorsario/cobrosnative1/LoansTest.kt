/*
 * Drives MainActivity through Robolectric to check a client's accounts, new sales against the
 * cupo, and cuota payments, abonos and multas on a loan, comparing the UI with the test server's
 * state. Tests reach a client's accounts through openAccounts or a loan through openLoan, both
 * built on click, which scrolls lazy lists until the target is composed. A GPS fix is set before
 * each test so screens that read the location get one. Results are checked on the server through
 * withState, in the local database and WorkManager for queued work, and through Robolectric's
 * shadow toasts and dialogs.
 */
package com.lorsario.cobrosnative1

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.util.Calendar

/**
 * Client accounts, sales (venta) and the loan detail's payments, through MainActivity against the
 * stand-in (seed user 1234, cobro 1: José 2 with loan 102, Andrés 4 with cupo 300000 and no loans,
 * Sofía 5 with loans 104 and 105).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
class LoansTest {
    @get:Rule(order = 0) val app = AppTestRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Runs before each test, inside the rules, so app.context is ready; enables GPS and simulates
     * one fix carrying the current time.
     */
    @Before
    fun location() {
        val lm = app.context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.61; longitude = -74.08; time = System.currentTimeMillis()
        })
    }

    private fun waitText(text: String, substring: Boolean = true, timeout: Long = 20_000) = compose.waitUntil(timeout) {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits for [condition], letting the app's main thread run meanwhile. */
    private fun waitFor(timeout: Long = 20_000, condition: () -> Boolean) = compose.waitUntil(timeout) {
        compose.waitForIdle()
        condition()
    }

    /** Clicks the node with [text], scrolled into view first where it sits in a scrolling list. */
    private fun click(text: String, substring: Boolean = false) {
        val matcher = hasText(text, substring = substring)
        // Lazy lists compose only visible rows, so a missing node is brought in by scrolling the
        // first scrollable container to it; other lists are not tried.
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            // Not composed yet: further down a lazy list.
            compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
        }
        val node = compose.onNode(matcher)
        // runCatching lets the click go ahead if scrolling fails.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Logs in as 1234 and opens the accounts of the client shown as [name]. */
    private fun openAccounts(name: String) {
        app.launch("1234")
        waitText("Carlos Ruiz")
        openClientsList()
        waitText(name)
        // click matches the whole text by default, so the name must equal the list entry's text.
        click(name)
        waitText("Detalle del Cliente")
        click("Ver cuentas")
        waitText("Cuentas del Cliente")
    }

    /** Home's "Iniciar Ruta" -> "Ver Lista": the clients still to visit today. */
    private fun openClientsList() {
        click("Iniciar Ruta")
        waitText("Ver Lista")
        click("Ver Lista")
        waitText("Pendientes de Hoy")
    }

    /**
     * Waits for the pending balance as well as the title so the loan's data has loaded before
     * tests tap cuotas or buttons.
     */
    private fun openLoan(name: String, codigo: String) {
        openAccounts(name)
        waitText(codigo)
        click(codigo)
        waitText("Detalle del Préstamo")
        waitText("Saldo Pendiente")
    }

    private fun typeValor(valor: String) {
        waitText("Nueva Venta")
        // The first editable field on the sale form takes the value.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(valor)
    }

    /**
     * Amounts of the client's loans on the server; tests compare with a whole list to check both
     * how many there are and their values.
     */
    private fun serverLoans(clienteId: Int) = app.server.withState { s -> s.prestamos.filter { it.clienteId == clienteId }.map { it.monto } }

    @Test
    fun accountsListActiveAndPreviousLoansWithCupo() {
        openAccounts("Sofía Herrera")
        // Loan 104 is active; 105 was annulled and is listed among the previous ones.
        waitText("C000005-L104")
        waitText("PRÉSTAMOS ANTERIORES")
        waitText("Cupo disponible")
        // Cupo 500000 less the debt of loan 104 (360000 less one cuota of 12000).
        waitText("\$152.000")
    }

    @Test
    fun saleOverTheCupoIsRefusedAndWithinItIsSaved() {
        openAccounts("Andrés Gómez")
        waitText("Sin préstamos activos")
        click("Nueva Venta")
        // 350000 exceeds Andrés's cupo of 300000, so the form warns as soon as the value is typed.
        typeValor("350000")
        waitText("Este cliente superó el cupo")
        click("Guardar Venta")
        assertEquals("El valor excede el cupo disponible", ShadowToast.getTextOfLatestToast())
        // Nothing may reach the server after the refusal.
        assertTrue(serverLoans(4).isEmpty())

        // 250000 fits the cupo of 300000; performTextReplacement replaces the refused value
        // instead of appending to it.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("250000")
        // The cobro's dates are not locked: the date picked is the sale's.
        val yesterday = LocalDate.now().minusDays(1)
        // The clickable node carrying both a "+" text and the current year opens the date picker.
        compose.onNode(hasText("+") and hasText(LocalDate.now().year.toString()) and hasClickAction()).performScrollTo().performClick()
        ShadowDialog.getShownDialogs().filterIsInstance<DatePickerDialog>().single().run {
            // DatePickerDialog months count from 0, hence monthValue - 1.
            updateDate(yesterday.year, yesterday.monthValue - 1, yesterday.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        click("Guardar Venta")
        // Comparing with a one-item list fails if the sale was saved twice or with another amount.
        waitFor { serverLoans(4) == listOf(250000.0) }
        assertEquals(yesterday, app.server.withState { s -> s.prestamos.single { it.clienteId == 4 }.fecha })
        // Back on the accounts, which list the new loan under the code it was saved with.
        waitText("Cuentas del Cliente")
        waitText(app.server.withState { s -> s.prestamos.single { it.clienteId == 4 }.codigo })
    }

    @Test
    fun aCobroWithLockedDatesSellsWithTodaysDate() {
        // Stored before launch so it is in TokenStore when the app starts for user 5678.
        runBlocking { TokenStore(app.context).savePasswordAuth("clave123") }
        app.launch("5678")
        waitText("Ana Torres")
        openClientsList()
        waitText("Elena Castro")
        click("Elena Castro")
        waitText("Detalle del Cliente")
        click("Ver cuentas")
        waitText("C000007-L202")
        click("Nueva Venta")
        typeValor("50000")
        // Idle after typing: the lock sets today's date once, not on every frame.
        var dateWrites = 0
        // Counts each applied snapshot that changed a State holding a Calendar, which is how a
        // write of the sale date shows up.
        val observer = Snapshot.registerApplyObserver { changed, _ -> if (changed.any { (it as? State<*>)?.value is Calendar }) dateWrites++ }
        // With autoAdvance off, each advanceTimeByFrame runs exactly one frame, so 30 frames pass
        // with no typing or other input; it is turned back on for the later waits.
        compose.mainClock.autoAdvance = false
        repeat(30) { compose.mainClock.advanceTimeByFrame() }
        compose.mainClock.autoAdvance = true
        // Disposed before the assertion so the save's own changes are not counted.
        observer.dispose()
        assertEquals(0, dateWrites)
        click("Guardar Venta")
        waitFor { app.server.withState { s -> s.prestamos.any { it.clienteId == 7 && it.monto == 50000.0 } } }
        assertEquals(LocalDate.now(), app.server.withState { s -> s.prestamos.last().fecha })
    }

    @Test
    fun saleOfflineIsQueuedAndSyncedWhenTheNetworkReturns() {
        openAccounts("Andrés Gómez")
        waitText("Sin préstamos activos")
        // Offline only after the accounts have loaded, so the save alone takes the queued path.
        app.offline()
        click("Nueva Venta")
        typeValor("100000")
        click("Guardar Venta")
        waitText("Cuentas del Cliente")
        assertEquals("Cuenta guardada, se sincronizará cuando haya internet", ShadowToast.getTextOfLatestToast())
        // The provisional loan is listed at once, and its ADD_LOAN waits in the queue.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Sin préstamos activos").fetchSemanticsNodes().isEmpty() }
        // Read on Dispatchers.IO because Room rejects queries on the main thread, which the
        // Robolectric test thread is.
        val pending = runBlocking(Dispatchers.IO) { AppDatabase.getDatabase(app.context).pendingTransactionDao().getActivePendingTransactions() }
        assertEquals(listOf("ADD_LOAN"), pending.map { it.type })
        // single() fails unless exactly one SyncPendingNow job exists; ENQUEUED shows it is
        // waiting on its constraints rather than having run.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("SyncPendingNow").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertTrue(serverLoans(4).isEmpty())

        app.online()
        // The test driver marks the job's constraints met so WorkManager runs it now; the server
        // is online first so its requests succeed.
        WorkManagerTestInitHelper.getTestDriver(app.context)!!.setAllConstraintsMet(work.id)
        waitFor(30_000) { serverLoans(4) == listOf(100000.0) }
    }

    @Test
    fun confirmTwoCuotasPaysThemOnTheServer() {
        openLoan("José Martínez", "C000002-L102")
        // Loan 102 has cuotas 1-8 paid: tapping #10 selects 9 and 10.
        click("#10")
        click("CONFIRMAR CUOTAS")
        waitText("Confirmar pago")
        // 2 cuotas of 6000 make the 12000 shown.
        waitText("2 cuota(s) por 12000.00")
        click("Confirmar")
        waitFor {
            app.server.withState { s -> s.prestamo(102)!!.cuotas.filter { it.fechaPago != null }.map { it.numero } } == (1..10).toList()
        }
        // Debt 70000 less 2 × 6000 leaves 58000.
        assertEquals(70000.0 - 2 * 6000.0, app.server.withState { s -> s.prestamo(102)!!.deuda }, 0.001)
    }

    @Test
    fun abonoCoversOneCuotaAndKeepsTheRemainder() {
        openLoan("José Martínez", "C000002-L102")
        click("+ Abono")
        waitText("Agregar Abono")
        // 8000 pays cuota 9 at 6000 and leaves 2000 as an abono.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("8000")
        click("Guardar abono")
        // Applied locally at once: cuota 9 is paid and the 2000 left joins the earlier abono of 2000.
        waitText("4000.00", substring = false)
        waitFor {
            app.server.withState { s ->
                val p = s.prestamo(102)!!
                // Server side: 9 cuotas paid and a second abono of 2000 beside the seeded one.
                p.cuotas.count { it.fechaPago != null } == 9 && p.abonos.map { it.monto } == listOf(2000.0, 2000.0)
            }
        }
    }

    @Test
    fun multaIsSavedAndListed() {
        openLoan("José Martínez", "C000002-L102")
        click("AGREGAR MULTA")
        waitText("Agregar Multa")
        val fields = compose.onAllNodes(hasSetTextAction())
        // Amount first, then the multa's detail.
        fields[0].performTextInput("5000")
        fields[1].performTextInput("Llegó tarde")
        click("Guardar multa")
        waitFor {
            // The seeded multa of 3000 stays first; the new one of 5000 follows, so the total
            // shown later is 8000.
            app.server.withState { s -> s.prestamo(102)!!.multas.map { it.monto to it.detalle } } ==
                listOf(3000.0 to "Pago atrasado", 5000.0 to "Llegó tarde")
        }
        click("Ver multas")
        waitText("Total multas: 8000.00")
        waitText("Llegó tarde")
    }

    @Test
    fun selectionWorthMoreThanTheDebtIsRefused() {
        openLoan("José Martínez", "C000002-L102")
        // Loan 102 owes 70000; the 12 open cuotas of 6000 are worth 72000.
        click("#20")
        click("CONFIRMAR CUOTAS")
        assertTrue(ShadowToast.getTextOfLatestToast().contains("excede la deuda actual"))
        // The check runs before the dialog opens, so no confirmation may appear.
        assertTrue(compose.onAllNodesWithText("Confirmar pago").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun abonoHistoryDialogListsTheAbonos() {
        openLoan("José Martínez", "C000002-L102")
        // The card's upper part (its lower part holds "+ Abono").
        compose.onNodeWithText("Total Abonos").performTouchInput { this.click(percentOffset(0.5f, 0.15f)) }
        waitText("Historial de Abonos")
        waitText("2000.00", substring = false)
    }
}
