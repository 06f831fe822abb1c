/*
 * Gives each screen test a fresh StubServer, started before the test and stopped after it, with
 * the lorvonix.api.url property set to the server's address. login writes the session straight
 * into lorvonix_prefs so tests can skip the form. waitUntil polls the main looper for asynchronous
 * results, and hold wraps one route to delay a chosen reply.
 */
package com.lorvonix.employee

import android.content.Context
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.lorvonix.employee.network.LoginRequest
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.stubs.Call
import com.lorvonix.employee.stubs.StubServer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Base of the screen tests: the stand-in on a free port, the app pointed at it, and waits. */
abstract class AppTest {
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start()
        // Set after start, since baseUrl carries the port the server picked.
        System.setProperty("lorvonix.api.url", server.baseUrl)
    }

    @After
    fun stopServer() = server.stop()

    val prefs get() = RuntimeEnvironment.getApplication()
        .getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)

    /** Logs in through ApiService.login and stores what MainActivity stores; returns the token. */
    fun login(username: String = "asha", password: String = "asha@123"): String {
        val response = runBlocking { RetrofitClient.apiService.login(LoginRequest(username, password)) }
        prefs.edit().putString("api_token", response.token).putString("username", username)
            .putString("rank", response.user?.rank).commit()
        // The !! fails the test at once if the server refused the login and sent no token.
        return response.token!!
    }

    /**
     * Runs the main looper until [condition] holds and still holds a moment later (a spinner's
     * selection may send its cascade call twice, and the later reply replaces the first), failing
     * after ten seconds.
     */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) {
                // The sleep lets replies from other threads land before the looper runs again.
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                if (condition()) return
            }
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting on the screen")
            Thread.sleep(10)
        }
    }

    /**
     * Holds the stand-in's reply to the first request on [path] that [held] picks, as a slow
     * network would; the function returned lets it go and waits until it has reached the app.
     */
    fun hold(path: String, held: (Call) -> Boolean): () -> Unit {
        val gate = CountDownLatch(1)
        val sent = CountDownLatch(1)
        // The current route is captured before it is replaced, so the wrapper can still build the
        // real reply.
        val route = server.routes.getValue(path)
        // sent.count > 0 means only the first matching request is held; later ones pass straight
        // through. If the gate is never released, the held reply still goes out after 10 seconds.
        server.routes[path] = { call ->
            if (sent.count > 0 && held(call)) {
                gate.await(10, TimeUnit.SECONDS)
                route(call).also { sent.countDown() }
            } else route(call)
        }
        return {
            gate.countDown()
            assertTrue("No request was held on $path", sent.await(10, TimeUnit.SECONDS))
            // sent counts down once the reply is built but before it is sent, so this pause gives
            // the reply time to reach the app.
            Thread.sleep(200)
        }
    }
}
