/*
 * Runs ServerApi against an in-process HttpServer on a free local port. It checks retries, the
 * Authorization header, and how failures turn into ApiException with a status, a code and a
 * message. Every request bumps one shared counter, so the counter shows how many attempts a call
 * made. Each test gets a new server and counter, and the @After method stops the server.
 */
package ua.norsaro.arspace.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerApiTest {
    /**
     * Counts every request the server receives, whatever the path.
     */
    private val hits = AtomicInteger()
    private var auth: String? = null
    /**
     * Port 0 lets the OS pick a free port; api reads the chosen port back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // /flaky answers 503 once, then 200; /fail/<status>[/<code>] always fails.
        createContext("/") { ex ->
            val n = hits.incrementAndGet()
            // Only the latest request's header is kept.
            auth = ex.requestHeaders.getFirst("Authorization")
            val parts = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
            val (status, body) = when {
                // Only the very first request in a test gets 503, because n counts every hit.
                parts[0] == "flaky" && n == 1 -> 503 to "{}"
                // /fail/<status> answers with that status. With a third segment the body is JSON
                // carrying that code; without one, the body is not JSON.
                parts[0] == "fail" -> parts[1].toInt() to (parts.getOrNull(2)?.let { """{"error":"Вимкнено","code":"$it"}""" } ?: "not json")
                else -> 200 to """{"ok":true,"n":$n}"""
            }
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The base URL and the key are passed as lambdas, constant here; the test expects the key to
     * arrive as "Bearer k1".
     */
    private val api = ServerApi({ "http://127.0.0.1:${server.address.port}" }, { "k1" })

    @After fun stop() = server.stop(0)

    /**
     * Runs the call and returns the ApiException it throws. A call that succeeds fails the test
     * with AssertionError.
     */
    private fun fails(block: suspend () -> JSONObject): ApiException = runBlocking {
        try { block(); throw AssertionError("no error") } catch (e: ApiException) { e }
    }

    @Test fun getRetriesA503AndSendsTheKey() = runBlocking {
        // n = 2 shows the first 503 was retried once and the second attempt succeeded.
        assertEquals(2, api.get("/flaky").getInt("n"))
        assertEquals("Bearer k1", auth)
    }

    @Test fun errorsCarryStatusCodeAndText() {
        // POST is not resent after a 502; the body is not JSON, so the text comes from the status.
        val e = fails { api.post("/fail/502") }
        // A single hit means the POST was sent once and not resent.
        assertEquals(1, hits.get())
        assertEquals(502 to "error", e.status to e.code)
        assertEquals("Сервер тимчасово недоступний (502) — спробуйте за хвилину", e.message)
        // A configuration 503 is never retried, and the server's own text wins.
        val c = fails { api.get("/fail/503/db_not_configured") }
        // The counter moves from 1 to 2, so the GET carrying the configuration code was tried only
        // once.
        assertEquals(2, hits.get())
        assertEquals("Вимкнено" to "db_not_configured", c.message to c.code)
        // With an empty base URL, the call fails with code no_server.
        assertEquals("no_server", fails { ServerApi({ "" }, { null }).get("/x") }.code)
    }

    @Test fun onlyTransientFailuresAreRetryable() {
        val offline = ApiException(0, "", "offline")
        // The method decides: an offline failure (status 0) is retryable for GET but not for POST.
        assertTrue(ServerApi.retryable("GET", offline))
        assertFalse(ServerApi.retryable("POST", offline))
        assertFalse(ServerApi.retryable("GET", ApiException(0, "", "bad_url")))
        // A 503 with the generic error code is retryable even for DELETE. A 503 with a
        // configuration code is not, and neither is a 500.
        assertTrue(ServerApi.retryable("DELETE", ApiException(503, "", "error")))
        assertFalse(ServerApi.retryable("GET", ApiException(503, "", "admin_disabled")))
        assertFalse(ServerApi.retryable("GET", ApiException(500, "", "error")))
        assertEquals("Сервер AR-простору не знайдено за цією адресою", ServerApi.httpErrorText(404, null))
    }
}
