/*
 * Tests ClientsRepository and TokenStore without the UI, against the in-process API server from
 * AppTestRule and the app's Room database. Each test logs in through ApiService as the login
 * screen would and syncs. It then writes with the server stopped, so the entries land in the
 * pending-transaction queue, and checks Room, the queue, the unique work SyncPendingNow and the
 * server's state after replay. writeOneOfEachOffline waits for the background pushes it starts to
 * fail before it returns, so a later replay is the only pass that sends. The polling helper
 * waitFor idles the main looper between checks, which lets posted work progress while a test
 * waits.
 */
package com.lorsario.cobrosnative1.data

import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.lorsario.cobrosnative1.AppTestRule
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.local.entity.toDto
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.ApiService
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data layer (sync, offline queue, replay, results) against the stand-in API. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * The default rule grants permissions and resets the server, database and session before each
     * test.
     */
    @get:Rule val app = AppTestRule()

    private lateinit var store: TokenStore
    private lateinit var db: AppDatabase
    private lateinit var repo: ClientsRepository

    /**
     * Runs after the rule has reset the app's data, so each test gets its store, database and
     * repository on that fresh state.
     */
    @Before fun setUp() {
        store = TokenStore(app.context)
        db = AppDatabase.getDatabase(app.context)
        repo = ClientsRepository(store, db)
    }

    /** Logs in as LoginViewModel does: sid, PIN and the only cobro go into the store. */
    private suspend fun login(pin: String = "1234") {
        // The !! operators make a login with no body or no sid fail the test at once.
        val body = ApiService.api.login(pin, null).body()!!
        store.saveSid(body.sid!!)
        store.savePin(pin)
        // Saves a cobro only when the answer has exactly one; singleOrNull gives null for none or
        // for several.
        body.cobros?.singleOrNull()?.let { store.saveCobroInfo(it.id, it.nombre_cobro) }
    }

    /**
     * The DAO read runs on the IO dispatcher, since Room refuses main-thread queries by default.
     */
    private suspend fun pending() = withContext(Dispatchers.IO) { db.pendingTransactionDao().getAllPendingTransactions() }
    /**
     * Includes soft-deleted loans, so tests can read deleted_at.
     */
    private suspend fun loan(id: Int) = db.loanDao().getLoanByIdIncludeDeleted(id)!!
    /**
     * The id of the loan's first cuota that has no payment date in the server's state.
     */
    private fun unpaidCuota(loanId: Int) = app.server.withState { s -> s.prestamo(loanId)!!.cuotas.first { it.fechaPago == null }.id }
    private suspend fun queue(type: String, payload: String) =
        db.pendingTransactionDao().insert(PendingTransactionEntity(type = type, payload = payload))

    /**
     * Polls [cond] every 100 ms for up to 30 s, idling the main looper each round so posted work
     * can run; on timeout it fails with [what].
     */
    private suspend fun waitFor(what: String, cond: suspend () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "Sin cumplirse: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            delay(100)
        }
    }

    /**
     * Lazy, so the three-byte file in the cache dir is written only by tests that use it; the
     * replay test checks that replay deletes it.
     */
    private val receipt by lazy { File(app.context.cacheDir, "recibo.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) } }

    /**
     * With the server down, one write of each queued kind. Cuotas, abono and visit start an
     * immediate push that fails after the health-check backoff; it is awaited so it can't replay
     * later.
     */
    private suspend fun writeOneOfEachOffline(): List<Result<*>> {
        // Both reads happen while the server is still up.
        val cuota = unpaidCuota(104)
        val jose = repo.clients.first().first { it.id == 2 }
        app.offline()
        // Eight writes in a fixed order, which the type list in offlineWritesQueueAndUpdateRoom
        // follows; each is expected to succeed offline because it is kept locally.
        val results = listOf(
            repo.addClient(0, "Nuevo", "Cliente", "7001", "Kiosco", "3000000000", "Calle 1", null, null, null, null, null),
            repo.addLoan(4, 0, 100000.0, 20.0, 10),
            repo.confirmCuotas(104, listOf(cuota), null, null),
            repo.addAbono(101, 5000.0, null, null),
            repo.addMulta(102, 3000.0, "Atraso"),
            repo.addExpense("Almuerzo", 8000.0, receipt),
            repo.recordVisit(3, "No estaba", "Cerrado", null, null),
            repo.updateClient(ClientEditData("José", "Martínez", "Panadería", "3999999999", "Carrera 7", null, null), jose)
        )
        // Every push was launched by now and gives up ~3.9 s after its launch
        val launchedBy = System.currentTimeMillis()
        // An entry gets last_attempt once a push has tried it.
        waitFor("intentos en segundo plano") { pending().all { it.last_attempt != null } }
        // Then waits until 5 s after launch, past the roughly 3.9 s give-up, so no push is still
        // running when it returns.
        delay(maxOf(0L, launchedBy + 5_000 - System.currentTimeMillis()))
        return results
    }

    @Test fun firstSyncFillsRoomAndSameETagGets304() = runBlocking {
        login()
        assertTrue(repo.syncClients().isSuccess)
        val clients = db.clientDao().getAllClients().first()
        val loans = db.loanDao().getAllLoans()
        // The login's route holds clients 1 to 5.
        assertEquals((1..5).toSet(), clients.map { it.id }.toSet())
        // Only live loans of route 1; 105 is annulled
        assertEquals(setOf(101, 102, 103, 104), loans.map { it.id }.toSet())
        // Loan 102 converts back to a DTO with 20 cuotas and 1 multa.
        assertEquals(20, loan(102).toDto().cuotas_list!!.size)
        assertEquals(1, loan(102).toDto().multas_list!!.size)
        assertEquals("pagado", loan(103).estado)
        // The first sync stores an ETag, the cobro detail and a last-sync time.
        assertNotNull(store.getETag())
        assertNotNull(store.cobroDetalleFlow.first())
        val lastSync = store.getLastSync()
        assertTrue(lastSync > 0)

        // The second sync sends the stored ETag.
        assertTrue(repo.syncClients().isSuccess)
        // A 304: no new bookmark, Room as it was
        assertEquals(lastSync, store.getLastSync())
        assertEquals(clients, db.clientDao().getAllClients().first())
        assertEquals(loans.sortedBy { it.id }, db.loanDao().getAllLoans().sortedBy { it.id })

        // The sync after a payment prunes the cobro's loans against its answer: none is lost.
        assertTrue(repo.confirmCuotas(104, listOf(unpaidCuota(104)), null, null).isSuccess)
        assertTrue(repo.syncClients().isSuccess)
        assertEquals(setOf(101, 102, 103, 104), db.loanDao().getAllLoans().map { it.id }.toSet())
    }

    @Test fun offlineWritesQueueAndUpdateRoom() = runBlocking {
        login()
        repo.syncClients().getOrThrow()
        // Debts before the offline writes, compared against them afterwards.
        val deuda104 = loan(104).deuda!!.toDouble()
        val deuda101 = loan(101).deuda!!.toDouble()
        val cuota = unpaidCuota(104)

        val results = writeOneOfEachOffline()

        // The message shows every result if any of them failed.
        assertTrue(results.toString(), results.all { it.isSuccess })
        val queued = pending()
        assertEquals(
            listOf("ADD_CLIENT", "ADD_LOAN", "PAY_QUOTAS", "ADD_ABONO", "ADD_MULTA", "ADD_EXPENSE", "RECORD_VISIT", "UPDATE_CLIENT"),
            queued.sortedBy { it.id }.map { it.type }
        )
        // The failed pushes were network errors: no retry counted
        assertTrue(queued.all { it.retry_count == 0 })
        // Provisional client and loan, negative ids
        val nuevo = db.clientDao().getAllClients().first().single { it.nombre == "Nuevo" }
        // A negative id, under the login's cobro 1.
        assertTrue(nuevo.id < 0 && nuevo.cobro_id == 1)
        val venta = db.loanDao().getAllLoans().single { it.id < 0 }
        assertTrue(venta.is_temporary && venta.cliente_id == 4 && venta.cobro_id == 1)
        assertEquals(10, venta.toDto().cuotas_list!!.size)
        // 100000 at 20 over 10 cuotas gives 100000 × 1.20 = 120000 owed.
        assertEquals(120000.0, venta.deuda!!.toDouble(), 0.01)
        // Cuota paid and abono applied locally
        val l104 = loan(104)
        assertEquals("pagado", l104.toDto().cuotas_list!!.single { it.id == cuota }.estado)
        // The paid cuota of loan 104 is 12000, and it is taken off the debt locally.
        assertEquals(deuda104 - 12000.0, l104.deuda!!.toDouble(), 0.01)
        val l101 = loan(101)
        assertEquals(deuda101 - 5000.0, l101.deuda!!.toDouble(), 0.01)
        // The abono is stored as text with two decimals.
        assertEquals("5000.00", l101.toDto().abonos_list!!.first().monto)
        // Visited client marked
        assertTrue(db.clientDao().getClientById(3)!!.ha_pagado_hoy)
        // The offline sale asked for the SyncWorker
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("SyncPendingNow").get()
        // The work stays ENQUEUED until the test driver marks its constraints met, as the next
        // test does.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun eachQueuedTypeReplaysThroughSyncWorkerAndLeavesTheQueue() = runBlocking {
        login()
        repo.syncClients().getOrThrow()
        val cuota = unpaidCuota(104)
        val pagos = app.server.withState { it.pagos.size }
        writeOneOfEachOffline()
        // All eight writes are still queued after the failed pushes.
        assertEquals(8, pending().size)

        app.online()
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("SyncPendingNow").get().single()
        // Marks the constraints met, so the test WorkManager runs the worker on the synchronous
        // executor the rule installed.
        WorkManagerTestInitHelper.getTestDriver(app.context)!!.setAllConstraintsMet(work.id)
        waitFor("cola vacía y SyncWorker terminado") {
            pending().isEmpty() &&
                WorkManager.getInstance(app.context).getWorkInfoById(work.id).get()?.state == WorkInfo.State.SUCCEEDED
        }

        // Every check on server state runs in one withState block, which returns the server's id
        // for the sale.
        val saleId = app.server.withState { s ->
            assertTrue(s.clientes.any { it.nombre == "Nuevo" && it.cedula == "7001" && it.cobroId == 1 })
            val sale = s.prestamos.single { it.clienteId == 4 }
            assertEquals(100000.0, sale.monto, 0.01)
            assertNotNull(s.prestamo(104)!!.cuotas.single { it.id == cuota }.fechaPago)
            assertEquals(5000.0, s.prestamo(101)!!.abonos.last().monto, 0.01)
            // The cuota and the abono each add one pago.
            assertEquals(pagos + 2, s.pagos.size)
            // Loan 102's existing multa and the replayed one, both 3000.
            assertEquals(listOf(3000.0, 3000.0), s.prestamo(102)!!.multas.map { it.monto })
            assertNotNull(s.gastos.single { it.descripcion == "Almuerzo" && it.monto == 8000.0 }.comprobanteUrl)
            assertEquals("No estaba", s.visitas.single { it.clienteId == 3 }.motivo)
            assertEquals("3999999999", s.cliente(2)!!.telefono)
            sale.id
        }
        // The provisional loan gave way to the server's
        assertEquals(listOf(saleId), db.loanDao().getAllLoans().filter { it.cliente_id == 4 }.map { it.id })
        // Replay deleted the receipt file once the expense was sent.
        assertTrue(!receipt.exists())
    }

    @Test fun permanentErrorsLeaveTheQueueAndUnknownLoansAreSoftDeleted() = runBlocking {
        login()
        repo.syncClients().getOrThrow()
        // A cuota of loan 103, which is already paid.
        val paid103 = app.server.withState { s -> s.prestamo(103)!!.cuotas.first().id }
        val cuota104 = unpaidCuota(104)
        // Annuls 104 and 102 on the server, so entries for them are refused.
        val pagos = app.server.withState { s ->
            s.prestamo(104)!!.anulado = true
            s.prestamo(102)!!.anulado = true
            s.pagos.size
        }
        // Three entries: paying a cuota already paid, paying on an annulled loan, and an abono on
        // an annulled loan.
        queue("PAY_QUOTAS", """{"prestamo_id":103,"cuotas_ids":[$paid103],"lat":0.0,"lng":0.0}""")
        queue("PAY_QUOTAS", """{"prestamo_id":104,"cuotas_ids":[$cuota104],"lat":0.0,"lng":0.0}""")
        queue("ADD_ABONO", """{"prestamo_id":102,"monto":5000.0,"lat":0.0,"lng":0.0}""")

        // A single pass ends all three entries.
        repo.syncPendingTransactions()

        assertEquals(emptyList<PendingTransactionEntity>(), pending())
        // None of them created a pago.
        assertEquals(pagos, app.server.withState { it.pagos.size })
        // Loan 103 still exists and is kept; the annulled 104 and 102 are soft-deleted in Room.
        assertNull(loan(103).deleted_at)
        assertNotNull(loan(104).deleted_at)
        assertNotNull(loan(102).deleted_at)
    }

    /** A pass whose caller is cancelled (Home's sync as Home closes) still ends the entry it sent. */
    @Test fun aPassWhoseCallerIsCancelledSendsEachEntryOnce() = runBlocking {
        // Any sid does, since the server below answers every request the same way.
        store.saveSid("s1")
        queue("ADD_ABONO", """{"prestamo_id":102,"monto":4321.0,"lat":0.0,"lng":0.0}""")
        // Counts the requests that carry 4321, and the server holds the first of them until the
        // latch opens.
        val abonos = AtomicInteger()
        val answer = CountDownLatch(1)
        app.withOwnServer({ exchange ->
            // Passes of earlier tests may still send theirs: only this abono is counted and held.
            if ("4321" in exchange.requestBody.readBytes().decodeToString()) { abonos.incrementAndGet(); answer.await() }
            app.reply(exchange, """{"status":"ok"}""")
        }) {
            // Runs the pass on IO so this coroutine can cancel it while the server holds the
            // request.
            val pass = launch(Dispatchers.IO) { repo.syncPendingTransactions() }
            waitFor("el abono llega al servidor") { abonos.get() == 1 }
            // Cancels while the request is in flight, then lets the server answer and waits for
            // the pass to end.
            pass.cancel()
            answer.countDown()
            pass.join()
            // A second pass must not send the entry again.
            repo.syncPendingTransactions()
        }
        assertEquals(1, abonos.get())
        assertEquals(emptyList<PendingTransactionEntity>(), pending())
    }

    @Test fun rejectedEntriesRetryUpToThreeTimesAndNetworkFailuresDontCount() = runBlocking {
        login()
        // A client of another route: the server answers "Cliente no encontrado"
        queue("RECORD_VISIT", """{"cliente_id":6,"motivo":"No estaba","comentario":"","lat":0.0,"lng":0.0}""")

        // With the server down the failure is a network error: the message is recorded, but no
        // retry is counted.
        app.offline()
        repo.syncPendingTransactions()
        pending().single().let { assertEquals(0, it.retry_count); assertNotNull(it.error_message) }

        app.online()
        // Three refused passes bring retry_count to 3.
        repeat(3) { repo.syncPendingTransactions() }
        val failed = pending().single()
        assertEquals(3, failed.retry_count)
        assertEquals("Cliente no encontrado", failed.error_message)

        // At the cap it is kept but no longer sent
        repo.syncPendingTransactions()
        // The row is unchanged, with the same retry_count and message.
        assertEquals(failed, pending().single())
    }

    @Test fun resultsCountPaymentsSalesAndExpensesMadeInTheTest() = runBlocking {
        login()
        repo.syncClients().getOrThrow()
        // Results before the writes, since today's totals already include seeded activity.
        val before = repo.results.first()

        writeOneOfEachOffline()
        val after = repo.results.first()

        // Each helper picks one labelled amount; single() fails if the label is missing or
        // repeated.
        fun ResultsData.daily(label: String) = dailySummary.single { it.label == label }.amount
        fun ResultsData.weekly(label: String) = weeklySummary.single { it.label == label }.amount
        // Cuota 12000 + abono 5000, each counted once (loan JSON, not again as queued); multas are no income
        assertEquals(before.daily("Cobrado Hoy") + 17000.0, after.daily("Cobrado Hoy"), 0.01)
        assertEquals(before.weekly("Cobrado Semana") + 17000.0, after.weekly("Cobrado Semana"), 0.01)
        assertEquals(before.daily("Ventas Hoy") + 100000.0, after.daily("Ventas Hoy"), 0.01)
        assertEquals(before.daily("Gastos Hoy") + 8000.0, after.daily("Gastos Hoy"), 0.01)
        // Cash moves by income minus the sale and the expense: 17000 − 100000 − 8000 = −91000.
        assertEquals(before.cajaActual + 17000.0 - 100000.0 - 8000.0, after.cajaActual, 0.01)
        // Client 5 (cuota) and client 3 (visit); client 1 had paid today already
        assertEquals(before.visitedClientsCount + 2, after.visitedClientsCount)
    }
}
