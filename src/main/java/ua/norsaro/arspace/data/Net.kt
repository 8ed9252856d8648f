package ua.norsaro.arspace.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Мікро-HTTP: GET і POST-форми виконуються поза головним потоком.
 *
 *  - Кожен запит має чіткий User-Agent.
 *  - `bitmap` кешує завантажені зображення, щоб не качати їх знов.
 */
object Net {
    private const val UA = "ARSpace/1.0 (Android; AR city explorer)"

    suspend fun get(url: String): String = withContext(Dispatchers.IO) { request(url, null) }

    /** Віддає серверу форму "ключ=значення&…" (POST) і читає відповідь. */
    suspend fun postForm(url: String, form: String): String =
        withContext(Dispatchers.IO) { request(url, form) }

    /**
     * Form encoding turns spaces into "+", not "%20".
     */
    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Публічні сервіси (Overpass, Вікіпедія, Nominatim) ідуть на "https://хост/…", поки властивість
     * arspace.web не задає іншу основу: з "http://127.0.0.1:8080/" запит іде на
     * "http://127.0.0.1:8080/хост/…" (stubs/server/server.py). Читається під час кожного запиту.
     */
    private fun web(url: String) = url.replaceFirst("https://", System.getProperty("arspace.web", "https://"))

    private fun request(url: String, form: String?): String {
        val c = URL(web(url)).openConnection() as HttpURLConnection
        try {
            // Timeouts are in milliseconds: 12 s to connect, 30 s per read.
            c.connectTimeout = 12000
            c.readTimeout = 30000
            c.setRequestProperty("User-Agent", UA)
            c.setRequestProperty("Accept", "application/json")
            c.setRequestProperty("Accept-Language", "uk,en;q=0.7")
            if (form != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                // The body is written before responseCode is read, because reading it sends the
                // request.
                c.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }
            }
            val code = c.responseCode
            // A non-2xx status becomes an IOException holding only the code; the error body is
            // never read.
            if (code !in 200..299) throw IOException("HTTP $code")
            return c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    // Кеш зображень — щоб ті самі картинки не тягнулись повторно.
    private val images = LruCache<String, Bitmap>(40)

    /**
     * Cache size counts entries, not bytes: up to 40 bitmaps of any size.
     */
    suspend fun bitmap(url: String): Bitmap? {
        images.get(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            // Any network or decode failure gives null, and null is never cached, so a later call
            // retries.
            val bmp = runCatching {
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 10000
                    c.readTimeout = 20000
                    c.setRequestProperty("User-Agent", UA)
                    c.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    c.disconnect()
                }
            }.getOrNull()
            if (bmp != null) images.put(url, bmp)
            bmp
        }
    }
}
