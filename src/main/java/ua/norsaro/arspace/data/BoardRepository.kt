package ua.norsaro.arspace.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Field order matters: prefs and localFile must be set before _authorName and _local, whose
 * initializers read them during construction.
 */
class BoardRepository(context: Context, private val social: SocialRepository) {

    private val prefs = context.getSharedPreferences("arspace_board", Context.MODE_PRIVATE)
    private val localFile = File(context.filesDir, "board_local.json")
    private val mutex = Mutex()

    // Имя автора, сохранённое на телефоне: подставляется в формы по умолчанию.
    private val _authorName = MutableStateFlow(prefs.getString(K_NAME, "") ?: "")
    val authorName: StateFlow<String> = _authorName

    // Публикации, сохранённые на телефоне.
    private val _local = MutableStateFlow(loadLocal())
    val localPosts: StateFlow<List<BoardPost>> = _local

    fun rememberName(name: String) {
        // Caps the stored name at 32 characters after trimming, so a longer input is saved and
        // shown shortened.
        val n = name.trim().take(32)
        _authorName.value = n
        prefs.edit().putString(K_NAME, n).apply()
    }

    // Имя по умолчанию для формы: то, что уже вводилось, иначе имя профиля.
    fun suggestedName(): String = _authorName.value.ifBlank { social.profile.value?.name ?: "" }

    /**
     * Перед действием от имени пользователя: запоминает имя, при необходимости
     * регистрирует аккаунт или приводит имя профиля к введённому.
     */
    private suspend fun ensureAccount(name: String) {
        val n = name.trim()
        // A name shorter than 2 characters is not remembered and never renames the profile, but it
        // is still passed to register below.
        if (n.length >= 2) rememberName(n)
        if (!social.hasAccount.value) {
            // A fresh account already carries the name, so the profile comparison is skipped.
            social.register(n, "🎨")
            return
        }
        var p = social.profile.value
        if (p == null) {
            // A failed refresh is ignored; with no profile the rename is skipped rather than
            // failing the user's action.
            runCatching { social.refresh() }
            p = social.profile.value
        }
        // Имя отличается от текущего — обновляем профиль.
        if (n.length >= 2 && p != null && p.name != n) {
            runCatching { social.updateProfile(n) }
        }
    }

    /**
     * Публикации рядом с точкой: серверные (при ошибке сети — без них) плюс
     * сохранённые на телефоне в том же радиусе.
     */
    suspend fun nearby(lat: Double, lon: Double, radius: Int = 200): List<BoardPost> {
        // The server result comes first and local posts are appended without removing duplicate
        // ids.
        val remote = runCatching {
            // Locale.US keeps a dot as the decimal separator whatever the device language.
            BoardJson.posts(social.api.get("/api/ar/nearby?lat=%.6f&lon=%.6f&r=%d".format(Locale.US, lat, lon, radius)))
        }.getOrDefault(emptyList())
        val here = LatLon(lat, lon)
        val local = _local.value.filter { Geo.distance(here, LatLon(it.lat, it.lon)) <= radius }
        return remote + local
    }

    suspend fun feed(sort: String, mine: Boolean): List<BoardPost> {
        val remote = BoardJson.posts(social.api.get("/api/ar/posts?sort=$sort${if (mine) "&mine=1" else ""}"))
        // Сохранённое на телефоне добавляется только в ленту своих (mine=1).
        return if (mine) _local.value + remote else remote
    }

    // Публикации в видимой области карты: серверные плюс локальные в том же bbox.
    // Ошибка сети пробрасывается, только если и локальных в области нет.
    suspend fun map(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): List<BoardPost> {
        val remote = runCatching {
            BoardJson.posts(social.api.get(
                "/api/ar/map?bbox=%.4f,%.4f,%.4f,%.4f".format(Locale.US, minLon, minLat, maxLon, maxLat)
            ))
        }
        val local = _local.value.filter {
            it.lat in minLat..maxLat && it.lon in minLon..maxLon
        }
        // A failed request only surfaces when there is nothing local to show, so an offline map
        // still shows phone-only posts.
        if (remote.isFailure && local.isEmpty()) throw remote.exceptionOrNull()!!
        return (remote.getOrNull() ?: emptyList()) + local
    }

    /** Сколько публикаций на телефоне ещё без точного места. */
    fun approxLocalCount(): Int = _local.value.count { it.approx }

    /**
     * Все мои работы — с телефона и с сервера (mine=1), без повторов по id.
     * При ошибке сети — только локальные.
     */
    suspend fun mine(): List<BoardPost> {
        val remote = runCatching {
            BoardJson.posts(social.api.get("/api/ar/posts?sort=new&mine=1"))
        }.getOrDefault(emptyList())
        // Local entries come first, so distinctBy keeps the local copy when ids collide.
        return (_local.value + remote).distinctBy { it.id }
    }

    suspend fun get(id: String): BoardPost {
        // Local ids are answered from memory and never reach the server.
        _local.value.find { it.id == id }?.let { return it }
        return BoardJson.post(social.api.get("/api/ar/posts/${enc(id)}").getJSONObject("post"))
    }

    /** Точки активности в bbox. */
    suspend fun activity(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double): List<ActivityCell> =
        BoardJson.cells(social.api.get(
            "/api/ar/activity?bbox=%.4f,%.4f,%.4f,%.4f".format(Locale.US, minLon, minLat, maxLon, maxLat)
        ))

    /**
     * Опубликовать. Если сервер недоступен — сохраняем на телефоне: работа не
     * теряется, дойдёт позже через [syncPending].
     */
    suspend fun publish(
        name: String,
        caption: String,
        visibility: MarkVisibility,
        lat: Double,
        lon: Double,
        elev: Float,
        kind: String,
        geometry: JSONObject
    ): PublishResult {
        val body = JSONObject()
            .put("kind", kind)
            .put("caption", caption.trim())
            .put("visibility", visibility.api)
            .put("lat", lat)
            .put("lon", lon)
            .put("elev", elev.toDouble())
            .put("geometry", geometry)
        // A successful call returns here; nothing below runs.
        try {
            ensureAccount(name)
            val r = social.api.post("/api/ar/posts", body)
            return PublishResult(
                BoardJson.post(r.getJSONObject("post")),
                r.optString("message", "Опубліковано"),
                false
            )
        } catch (e: ApiException) {
            // Any other ApiException falls through to saving the post on the phone.
            if (e.status in 400..499) throw e // это не сеть: сервер работает и отказал
        }
        // Сеть легла — не теряем работу.
        val post = BoardPost(
            id = "local:${UUID.randomUUID().toString().take(12)}",
            kind = kind,
            caption = caption.trim(),
            lat = lat,
            lon = lon,
            elev = elev,
            geometry = geometry,
            likes = 0,
            comments = 0,
            liked = false,
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            authorName = name.trim().ifBlank { "Я" },
            authorEmoji = "🎨",
            mine = true,
            visibility = visibility,
            statusLabel = "Збережено на телефоні — опублікуємо, коли з'явиться зв'язок",
            local = true
        )
        // The lock keeps concurrent adds and removals from overwriting each other's list before it
        // is written to the file.
        mutex.withLock {
            _local.value = _local.value + post
            saveLocal()
        }
        return PublishResult(post, "Немає зв'язку з сервером — збережено на телефоні. Опублікуємо автоматично пізніше.", true)
    }

    /**
     * Только сохранить на телефоне, не отправляя на сервер. Такая запись
     * приватна и сама не отправляется: [syncPending] её не трогает.
     *
     * [approx] — место определено неточно; опубликовать такую запись через
     * [publishSaved] нельзя, пока место не уточнится.
     */
    suspend fun saveOnPhone(
        name: String,
        caption: String,
        lat: Double,
        lon: Double,
        elev: Float,
        kind: String,
        geometry: JSONObject,
        accuracyM: Float? = null,
        approx: Boolean = false
    ): BoardPost {
        val post = BoardPost(
            id = "phone:${UUID.randomUUID().toString().take(12)}",
            kind = kind,
            caption = caption.trim(),
            lat = lat,
            lon = lon,
            elev = elev,
            geometry = geometry,
            likes = 0,
            comments = 0,
            liked = false,
            date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            authorName = name.trim().ifBlank { "Я" },
            authorEmoji = "🎨",
            mine = true,
            visibility = MarkVisibility.PRIVATE,
            statusLabel = PHONE_LABEL,
            local = true,
            geoAcc = accuracyM,
            approx = approx
        )
        mutex.withLock {
            _local.value = _local.value + post
            saveLocal()
        }
        return post
    }

    companion object {
        private const val K_NAME = "author_name"
        const val PHONE_LABEL = "Лише на цьому телефоні — опублікуйте, коли захочете"
        const val APPROX_MESSAGE =
            "Місце ще не визначено точно (немає свіжого GPS або дозволено лише приблизне місце). Збережено на телефоні — опублікувати можна, щойно GPS уточниться"
    }

    /**
     * Опубликовать то, что сохранено на телефоне, по требованию пользователя.
     * Запись с неточным местом не публикуется.
     */
    suspend fun publishSaved(
        id: String,
        name: String,
        caption: String,
        visibility: MarkVisibility
    ): PublishResult {
        val p = _local.value.find { it.id == id }
            ?: throw ApiException(404, "Допис не знайдено", "not_found")
        // Checked before publish, so an imprecise place is never sent to the server.
        if (p.approx) throw ApiException(409, APPROX_MESSAGE, "approx_place")
        val r = publish(name, caption, visibility, p.lat, p.lon, p.elev, p.kind, p.geometry)
        // Публикация ушла на сервер или в очередь отправки — исходная копия больше не нужна.
        deleteLocal(id)
        return r
    }

    /**
     * Подправить запись. Локальную — только на телефоне, серверную — по API.
     * Серверную с неточным местом ([approx]) не отправляем.
     */
    suspend fun update(
        id: String,
        lat: Double,
        lon: Double,
        elev: Float? = null,
        geometry: JSONObject? = null,
        caption: String? = null,
        accuracyM: Float? = null,
        approx: Boolean = false,
        manual: Boolean = false
    ): BoardPost {
        // Local entries accept an imprecise place; only server posts are refused below.
        if (isLocal(id)) {
            var updated: BoardPost? = null
            mutex.withLock {
                // accuracyM, approx and manual are always overwritten, so omitting them resets
                // them to null or false.
                _local.value = _local.value.map {
                    if (it.id != id) it
                    else it.copy(
                        lat = lat,
                        lon = lon,
                        elev = elev ?: it.elev,
                        geometry = geometry ?: it.geometry,
                        caption = caption ?: it.caption,
                        geoAcc = accuracyM,
                        approx = approx,
                        manual = manual
                    ).also { updated = it }
                }
                saveLocal()
            }
            // An unknown local id leaves the list unchanged but still rewrites the file before the
            // 404.
            return updated ?: throw ApiException(404, "Допис не знайдено", "not_found")
        }
        if (approx) throw ApiException(409, APPROX_MESSAGE, "approx_place")
        // accuracyM and manual are not sent to the server.
        val body = JSONObject().put("lat", lat).put("lon", lon)
        if (elev != null) body.put("elev", elev.toDouble())
        if (geometry != null) body.put("geometry", geometry)
        if (caption != null) body.put("caption", caption)
        return BoardJson.post(
            social.api.post("/api/ar/posts/${enc(id)}", body).getJSONObject("post")
        )
    }

    // Локальные записи двух видов: "local:" — не ушедшие на сервер при публикации
    // (их отправляет [syncPending]), "phone:" — сохранённые только на телефоне.
    private fun isLocal(id: String) = id.startsWith("phone:") || id.startsWith("local:")

    /** Поправить только описание (обрезается до 140 символов). */
    suspend fun updateCaption(id: String, caption: String): BoardPost {
        // The same 140-character limit applies to local and server posts.
        val text = caption.trim().take(140)
        if (isLocal(id)) {
            var updated: BoardPost? = null
            mutex.withLock {
                _local.value = _local.value.map {
                    if (it.id != id) it else it.copy(caption = text).also { c -> updated = c }
                }
                saveLocal()
            }
            return updated ?: throw ApiException(404, "Допис не знайдено", "not_found")
        }
        val body = JSONObject().put("caption", text)
        return BoardJson.post(
            social.api.post("/api/ar/posts/${enc(id)}", body).getJSONObject("post")
        )
    }

    /**
     * Отправляет на сервер записи "local:" с точным местом. Возвращает, сколько
     * из них убрано из очереди.
     */
    suspend fun syncPending(): Int {
        // The queue is a snapshot; entries added while sending wait for the next call.
        val pending = _local.value.filter { it.id.startsWith("local:") && !it.approx }
        if (pending.isEmpty()) return 0
        var sent = 0
        for (p in pending) {
            val res = runCatching {
                ensureAccount(p.authorName)
                social.api.post("/api/ar/posts", JSONObject()
                    .put("kind", p.kind)
                    .put("caption", p.caption)
                    .put("visibility", p.visibility.api)
                    .put("lat", p.lat)
                    .put("lon", p.lon)
                    .put("elev", p.elev.toDouble())
                    .put("geometry", p.geometry))
            }
            // Отказ сервера (4xx, кроме 401 и 429) повтором не лечится — убираем
            // из очереди. Сетевой сбой, 401 и 429 — ждём следующей попытки.
            val e = res.exceptionOrNull()
            // Success also counts as permanent: both accepted and rejected posts leave the queue
            // and are counted.
            val permanent = e == null || (e is ApiException &&
                e.status in 400..499 && e.status != 401 && e.status != 429)
            if (permanent) {
                sent++
                mutex.withLock {
                    // Removal is by id on the current list, so posts added meanwhile are kept.
                    _local.value = _local.value.filter { it.id != p.id }
                    saveLocal()
                }
            }
        }
        return sent
    }

    /**
     * Returns the Result of the file write; the in-memory list is updated even if the write fails.
     */
    suspend fun deleteLocal(id: String): Result<Unit> = mutex.withLock {
        _local.value = _local.value.filter { it.id != id }
        saveLocal()
    }

    suspend fun toggleLike(id: String, name: String): Pair<Boolean, Int> {
        ensureAccount(name)
        val r = social.api.post("/api/ar/posts/${enc(id)}/like")
        // A missing field reads as false or 0.
        return r.optBoolean("liked") to r.optInt("likes")
    }

    suspend fun comments(id: String): List<BoardComment> {
        val arr = social.api.get("/api/ar/posts/${enc(id)}/comments")
            .optJSONArray("comments") ?: return emptyList()
        // A malformed comment is skipped instead of failing the whole list.
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> runCatching { BoardJson.comment(o) }.getOrNull() } }
    }

    suspend fun addComment(id: String, text: String, name: String): BoardComment {
        ensureAccount(name)
        val r = social.api.post("/api/ar/posts/${enc(id)}/comments", JSONObject().put("text", text))
        return BoardJson.comment(r.getJSONObject("comment"))
    }

    suspend fun deleteComment(commentId: String) {
        social.api.delete("/api/ar/comments/${enc(commentId)}")
    }

    suspend fun deletePost(id: String) {
        if (id.startsWith("local:") || id.startsWith("phone:")) deleteLocal(id)
        else social.api.delete("/api/ar/posts/${enc(id)}")
    }

    /** Жалоба. Возвращает сообщение сервера. */
    suspend fun report(id: String, reason: String, name: String): String {
        ensureAccount(name)
        val r = social.api.post("/api/ar/posts/${enc(id)}/report", JSONObject().put("reason", reason))
        return r.optString("message", "Скаргу надіслано")
    }

    private fun loadLocal(): List<BoardPost> {
        return runCatching {
            // runCatching is inline, so this return leaves loadLocal directly with an empty list.
            if (!localFile.exists()) return emptyList()
            val arr = JSONArray(localFile.readText())
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { o -> runCatching {
                var p = BoardJson.post(o)
                // Подпись зависит от вида записи: только телефон или ждёт отправки.
                p = p.copy(
                    statusLabel = if (p.phoneOnly) PHONE_LABEL
                        else "Збережено на телефоні — опублікуємо, коли з'явиться зв'язок",
                    local = true
                )
                p
            }.getOrNull() } }
        }.getOrDefault(emptyList())
    }

    /**
     * The whole list is rewritten on every change; callers hold the mutex so writes do not
     * interleave.
     */
    private suspend fun saveLocal() = withContext(Dispatchers.IO) {
        // Write errors are captured in the returned Result rather than thrown.
        runCatching {
            val arr = JSONArray()
            _local.value.forEach { arr.put(BoardJson.localToJson(it)) }
            localFile.writeText(arr.toString())
        }
    }

    /**
     * Form encoding: a space becomes "+" and ":" becomes "%3A".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
