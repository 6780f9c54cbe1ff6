package com.lorsario.cobrosnative1

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cobrosstub.CobrosStubServer
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.dataStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.NetworkLogger
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Shared support for the app's tests. The stand-in API server (stubs/) runs in-process on a free
 * port, started once, and the system property cobros.api.url points the app at it. Before each
 * test: the server's state is reseeded, the app's database and stored session are dropped, a test
 * WorkManager is installed and the app's permissions are granted (unless told otherwise).
 * Use as `@get:Rule(order = 0) val app = AppTestRule()` beside `createEmptyComposeRule()`. Every
 * test runs in one Robolectric sandbox (graphics mode set for all in pom.xml), so one server serves
 * them all: a second sandbox would load a second copy of this class and of the app's ApiService.
 */
class AppTestRule(private val grantPermissions: Boolean = true) : ExternalResource() {

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val server: CobrosStubServer get() = stub
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        if (!serverUp) online()
        stub.reset()
        AppDatabase.closeForTests()
        runBlocking { context.dataStore.edit { it.clear() } }
        TokenStore.resetForTests()
        NetworkLogger.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        if (grantPermissions) grantAll()
    }

    override fun after() {
        // Activities left open would keep their effects running into the next test.
        scenarios.forEach { runCatching { it.close() } }
        scenarios.clear()
        // API log writes still in flight finish before the next test closes the database.
        NetworkLogger.reset()
        Thread.sleep(300)
        if (!serverUp) online()
    }

    fun grantAll() {
        shadowOf(context as Application).grantPermissions(*ALL_PERMISSIONS)
    }

    /** Starts MainActivity as a user does; with a PIN it comes as the AUTO_LOGIN_PIN extra. */
    fun launch(autoLoginPin: String? = null): ActivityScenario<MainActivity> {
        val intent = Intent(context, MainActivity::class.java)
        if (autoLoginPin != null) intent.putExtra("AUTO_LOGIN_PIN", autoLoginPin)
        return ActivityScenario.launch<MainActivity>(intent).also { scenarios += it }
    }

    /** Answers the GetContent the screen launched with a small PNG behind a content uri. */
    fun pickImage(scenario: ActivityScenario<MainActivity>) {
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://com.lorsario.test/foto.png")
        scenario.onActivity { activity ->
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    /** Points the app at a server of the test's own, answering with [answer], for [block]. */
    inline fun <T> withOwnServer(noinline answer: (HttpExchange) -> Unit, block: () -> T): T {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/", answer)
        server.start()
        val stubUrl = System.getProperty("cobros.api.url")
        System.setProperty("cobros.api.url", "http://127.0.0.1:${server.address.port}/")
        try {
            return block()
        } finally {
            System.setProperty("cobros.api.url", stubUrl)
            server.stop(0)
        }
    }

    /** Answers [exchange] with 200 and the JSON [json]. */
    fun reply(exchange: HttpExchange, json: String) {
        val body = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** No server: every call fails with a connection error, as with no network. */
    fun offline() {
        stub.stop(); serverUp = false
    }

    /** The server back on the same port, with the state it had. */
    fun online() {
        stub.start(port); serverUp = true
    }

    companion object {
        val ALL_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS
        )
        private var serverUp = false
        private val stub: CobrosStubServer by lazy { CobrosStubServer() }
        private val port: Int by lazy {
            java.net.ServerSocket(0).use { it.localPort }.also {
                System.setProperty("cobros.api.url", "http://127.0.0.1:$it/")
            }
        }
    }
}
