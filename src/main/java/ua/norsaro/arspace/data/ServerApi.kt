/*
 * Sends JSON requests over HttpURLConnection to a base URL read at call time, adding an optional
 * bearer token. The public verbs go through call, which runs on the IO dispatcher and retries
 * failures that retryable accepts, waiting longer each time. once performs a single request, reads
 * the success or error stream, and turns every non-2xx status, bad URL or IO failure into an
 * ApiException, with status 0 for local failures. httpErrorText supplies text when the response
 * body has no error field.
 */
package ua.norsaro.arspace.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * Minimal JSON-over-HTTP client for the ARSpace server API.
 * All calls run on Dispatchers.IO; failures surface as
 * [ApiException] with a Ukrainian user-facing message.
 *
 * Transient failures (offline / 502 / 504 for GET, 503 for any method unless
 * it is a configuration error) are retried a couple of times with a growing
 * delay before the error surfaces.
 */
class ServerApi(
    private val baseUrl: () -> String,
    private val token: () -> String?,
) {
    /**
     * GET and DELETE send no body, so no Content-Type or output stream is set, while post with no
     * argument sends an empty JSON object.
     */
    suspend fun get(path: String): JSONObject = call("GET", path, null)
    suspend fun post(path: String, body: JSONObject = JSONObject()): JSONObject = call("POST", path, body)
    suspend fun delete(path: String): JSONObject = call("DELETE", path, null)

    private suspend fun call(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            var attempt = 0
            while (true) {
                try {
                    return@withContext once(method, path, body)
                } catch (e: ApiException) {
                    // Total tries are MAX_RETRIES plus one: a GET that stays offline waits 1500
                    // ms, then 3000 ms, then throws the third exception.
                    if (attempt >= MAX_RETRIES || !retryable(method, e)) throw e
                    attempt++
                    delay(RETRY_DELAY_MS * attempt)
                }
            }
            // The loop exits only by returning or throwing, so this line never runs.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }

    private fun once(method: String, path: String, body: JSONObject?): JSONObject {
        val base = baseUrl()
        // baseUrl and token are read on every attempt, so a changed value applies from the next
        // retry.
        if (base.isBlank()) throw ApiException(0, "Адресу сервера не задано", "no_server")

        // Any failure building the URL or opening the connection becomes bad_url, which retryable
        // never accepts.
        val conn = try {
            (URL(base + path).openConnection() as HttpURLConnection)
        } catch (_: Exception) {
            throw ApiException(0, "Некоректна адреса сервера", "bad_url")
        }

        return try {
            conn.connectTimeout = 12_000
            conn.readTimeout = 25_000
            conn.requestMethod = method
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "ARSpace-Android")
            // A null token sends no Authorization header.
            token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // errorStream can be null, which gives empty text and then an empty JSON object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Bodies that are not JSON parse to an empty object, so a 2xx response with such a
            // body returns an empty object, and an error response falls back to httpErrorText.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            if (code !in 200..299) {
                val msg = json.optString("error").ifBlank {
                    httpErrorText(code, conn.getHeaderField("x-vercel-error"))
                }
                // The code defaults to "error" when the body has none, and retryable matches on
                // this value.
                throw ApiException(code, msg, json.optString("code", "error"))
            }
            json
        } catch (e: ApiException) {
            // Rethrown here so that the IOException handler below does not rewrap server errors as
            // offline.
            throw e
        } catch (e: IOException) {
            throw ApiException(0, "Немає з'єднання з сервером. Перевірте інтернет.", "offline")
        } finally {
            // Runs after success and after every failure, so each attempt releases its connection.
            conn.disconnect()
        }
    }

    companion object {
        private const val MAX_RETRIES = 2
        private const val RETRY_DELAY_MS = 1_500L

        /** Transient failures worth retrying. */
        fun retryable(method: String, e: ApiException): Boolean = when (e.status) {
            // Offline, 502 and 504 failures are retried only for GET, so POST and DELETE are not
            // resent, but 503 retries any method.
            0 -> method == "GET" && e.code == "offline"
            502, 504 -> method == "GET"
            // 503: a config error never heals by retrying,
            // and neither does admin_disabled.
            503 -> e.code != "db_not_configured" && e.code != "admin_disabled"
            else -> false
        }

        /** Ukrainian user-facing text for a non-2xx response without an error message. */
        fun httpErrorText(code: Int, vercelError: String?): String = when {
            // Paused Vercel deployment: a readable message instead of the error page text.
            vercelError == "DEPLOYMENT_PAUSED" ->
                "Сайт AR-простору призупинено у Vercel — адміністратору: відновіть проєкт"
            // A 404 lands here before the generic branch, even without the header.
            vercelError == "DEPLOYMENT_NOT_FOUND" || code == 404 ->
                "Сервер AR-простору не знайдено за цією адресою"
            // The status is embedded in the text, for example "(503)".
            code == 502 || code == 503 || code == 504 ->
                "Сервер тимчасово недоступний ($code) — спробуйте за хвилину"
            code == 413 -> "Завеликий об'єкт для публікації"
            code == 429 -> "Забагато запитів — спробуйте трохи згодом"
            else -> "Помилка сервера ($code)"
        }
    }
}
