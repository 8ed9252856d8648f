package ua.norsaro.arspace.data

import android.content.Context
import java.net.URLEncoder
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Клієнт соціального сервера: **вхід ключем**.
 * Акаунт — це токен, він же ключ доступу для синхронізації між пристроями.
 */
class SocialRepository(context: Context, private val scope: CoroutineScope, private val progress: AppRepository) {

    /**
     * Holds the server URL, the token and the presence flag; every write here uses apply(), so the
     * change shows in memory at once and reaches disk in the background.
     */
    private val prefs = context.getSharedPreferences("arspace_social", Context.MODE_PRIVATE)

    /**
     * On start the stored URL wins and DEFAULT_SERVER is used only when nothing was saved;
     * setServerUrl and resetServerUrl change this flow and the stored value together.
     */
    private val _serverUrl = MutableStateFlow(prefs.getString(K_SERVER, null) ?: DEFAULT_SERVER)
    val serverUrl: StateFlow<String> = _serverUrl

    /** Сесійний токен (він і є ключ для синхронізації). */
    @Volatile private var token: String? = prefs.getString(K_TOKEN, null)

    /** Ключ доступу — значення токена; null — акаунту ще немає. */
    val accessKey: String? get() = token

    /**
     * ServerApi gets lambdas, not values, so each request reads the current URL and token when it
     * is sent; setServerUrl and saveToken take effect on the next call without rebuilding api.
     */
    val api = ServerApi({ _serverUrl.value }, { token })

    /**
     * Starts from the token loaded from prefs, and from then on only saveToken changes it.
     */
    private val _hasAccount = MutableStateFlow(token != null)
    val hasAccount: StateFlow<Boolean> = _hasAccount

    private val _profile = MutableStateFlow<Profile?>(null)
    val profile: StateFlow<Profile?> = _profile

    private val _friends = MutableStateFlow(FriendsState())
    val friends: StateFlow<FriendsState> = _friends

    private val _community = MutableStateFlow<List<Person>>(emptyList())
    val community: StateFlow<List<Person>> = _community

    private val _mapMarks = MutableStateFlow<List<UserMark>>(emptyList())
    val mapMarks: StateFlow<List<UserMark>> = _mapMarks

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _update = MutableStateFlow<AppVersion?>(null)
    val update: StateFlow<AppVersion?> = _update

    /** Оголошення з /api/config (порожнє — нічого). */
    private val _announcement = MutableStateFlow("")
    val announcement: StateFlow<String> = _announcement

    /**
     * Kotlin runs initialisers in declaration order, so this starts before _sharePresence below
     * exists; the stats sync uses only token, api and progress, all set up above.
     */
    init {
        startStatsSync()
    }

    /** Користувач дозволив ділитися своїм місцем (opt-in). */
    private val _sharePresence = MutableStateFlow(prefs.getBoolean(K_PRESENCE, false))
    val sharePresence: StateFlow<Boolean> = _sharePresence

    /**
     * Returns false and keeps the current server when normalisation gives an empty result.
     */
    fun setServerUrl(raw: String): Boolean {
        val s = SocialJson.normalizeServerUrl(raw)
        if (s.isEmpty()) return false
        _serverUrl.value = s
        prefs.edit().putString(K_SERVER, s).apply()
        return true
    }

    /**
     * Removing the key, rather than storing the default, means a later change of DEFAULT_SERVER
     * also reaches users who reset.
     */
    fun resetServerUrl() {
        _serverUrl.value = DEFAULT_SERVER
        prefs.edit().remove(K_SERVER).apply()
    }

    /**
     * The only place the token changes: the field, hasAccount and prefs are updated together so
     * they can't drift apart; null deletes the stored key.
     */
    private fun saveToken(t: String?) {
        token = t
        _hasAccount.value = t != null
        prefs.edit().apply { if (t == null) remove(K_TOKEN) else putString(K_TOKEN, t) }.apply()
    }

    /** Обгортка запиту: при 401 скидає сесію; текст помилки потрапляє в [error]. */
    private inline fun <T> track(block: () -> T): T = try {
        block().also { _error.value = null }
    } catch (e: ApiException) {
        if (e.status == 401) {
            saveToken(null)
            _profile.value = null
        }
        _error.value = e.message
        throw e
    }

    /**
     * The same three values that startStatsSync watches: the bonus value and the sizes of
     * discovered and scans.
     */
    private fun statsJson(): JSONObject = JSONObject()
        .put("bonuses", progress.bonuses.value)
        .put("discovered", progress.discovered.value.size)
        .put("scans", progress.scans.value.size)

    // MARK: — Акаунт
    /** Створює акаунт, що отримує свій ключ; він же й вхід на інших пристроях. */
    suspend fun register(name: String, emoji: String) {
        val body = JSONObject().put("emoji", emoji).put("platform", "android")
        // A blank name is left out of the body rather than sent empty.
        if (name.isNotBlank()) body.put("name", name.trim())
        val r = track { api.post("/api/auth/register", body) }
        // The token is saved before updateProfile because that request reads the token through
        // api's lambda.
        saveToken(r.getString("token"))
        _profile.value = SocialJson.profile(r.getJSONObject("me"))
        // A failed stats upload does not undo registration; refreshFriends below is not wrapped,
        // so its error reaches the caller after the account already exists.
        runCatching { updateProfile(stats = true) } // синхронізуємо поточний прогрес
        refreshFriends()
    }

    /** Вхід існуючим ключем (копіюється з іншого пристрою). */
    suspend fun login(key: String) {
        val old = token
        // Set before the request because api reads the token lazily, so /api/me is sent with the
        // new key.
        saveToken(key.trim())
        try {
            val r = track { api.get("/api/me") }
            _profile.value = SocialJson.profile(r.getJSONObject("me"))
            refreshFriends()
        } catch (e: ApiException) {
            saveToken(old) // не вдалося (напр., невірний ключ) — повертаємо попередній стан
            // By now track has already cleared token and profile on a 401; saveToken(old) brings
            // back the token but not the profile. A 401 is turned into a user message, other
            // statuses keep the server text.
            throw ApiException(e.status, if (e.status == 401) "Ключ не підійшов. Скопіюйте його повністю." else e.message ?: "Помилка", e.code)
        } catch (e: Throwable) {
            saveToken(old)
            throw e
        }
    }

    /**
     * Local only, with no request to the server; community and announcement stay as they are.
     */
    fun logout() {
        saveToken(null)
        _profile.value = null
        _friends.value = FriendsState()
        _mapMarks.value = emptyList()
    }

    suspend fun refresh() {
        // Runs even without an account, and its errors are swallowed inside loadConfig.
        loadConfig()
        if (token == null) return
        val r = track { api.get("/api/me") }
        _profile.value = SocialJson.profile(r.getJSONObject("me"))
        refreshFriends()
    }

    private suspend fun loadConfig() {
        // A failed request leaves the announcement as it was; a response without the key sets it
        // to "" because optString defaults to empty.
        runCatching { api.get("/api/config") }.getOrNull()?.let {
            _announcement.value = it.optString("announcement")
        }
    }

    // MARK: — Друзі
    suspend fun refreshFriends() {
        // Without a token this returns quietly and friends keeps its last value.
        if (token == null) return
        val r = track { api.get("/api/friends") }
        _friends.value = SocialJson.friends(r)
    }

    suspend fun updateProfile(name: String? = null, emoji: String? = null, publicProfile: Boolean? = null, stats: Boolean = false) {
        // Only non-null arguments go into the body, so a call changes just those fields;
        // updateProfile(emoji = "x") sends only {"emoji":"x"}.
        val body = JSONObject()
        name?.let { body.put("name", it) }
        emoji?.let { body.put("emoji", it) }
        publicProfile?.let { body.put("publicProfile", it) }
        if (stats) body.put("stats", statsJson())
        val r = track { api.post("/api/me", body) }
        _profile.value = SocialJson.profile(r.getJSONObject("me"))
    }

    /** Новий ключ (ротація). Повертає новий ключ. */
    suspend fun rotateKey(): String {
        val r = track { api.post("/api/me/token") }
        val t = r.getString("token")
        // Saved at once so every later request uses the new key; the value is returned for showing
        // to the user.
        saveToken(t)
        return t
    }

    suspend fun deleteAccount() {
        // logout runs only after the server confirmed the delete, since track rethrows on failure.
        track { api.delete("/api/me") }
        logout()
    }

    /** Запит у друзі за кодом. Повертає текст для користувача. */
    suspend fun addFriend(code: String): String {
        // Same endpoint as addFriendById; only the body field differs, "code" here and "userId"
        // there.
        val r = track { api.post("/api/friends", JSONObject().put("code", code)) }
        refreshFriends()
        return r.optString("message", "Запит надіслано")
    }

    suspend fun addFriendById(id: String): String {
        val r = track { api.post("/api/friends", JSONObject().put("userId", id)) }
        refreshFriends()
        return r.optString("message", "Запит надіслано")
    }

    suspend fun acceptFriend(id: String) {
        // refresh reloads config, profile and friends, since accepting changes both the profile
        // and the lists.
        track { api.post("/api/friends/${enc(id)}") }
        refresh()
    }

    /** Видаляє зв'язок (друга або запит). */
    suspend fun removeFriend(id: String) {
        track { api.delete("/api/friends/${enc(id)}") }
        refresh()
    }

    // MARK: — Присутність (opt-in)
    fun setSharePresence(on: Boolean) {
        // Only stores the choice; presence takes share as a parameter and does not read this flow.
        _sharePresence.value = on
        prefs.edit().putBoolean(K_PRESENCE, on).apply()
    }

    /** Надсилає свою позицію (лише якщо [share]) і повертає, хто з друзів поруч. Інакше — лише пошук. */
    suspend fun presence(lat: Double, lon: Double, accuracyM: Float, heading: Float?, mood: String?, share: Boolean): List<FriendHere> {
        // Not wrapped in track, so failures here neither set error nor end the session on 401.
        if (token == null) return emptyList()
        val r = if (share) {
            val body = JSONObject().put("lat", lat).put("lon", lon)
                .put("accuracy", accuracyM).put("mood", mood)
            if (heading != null) body.put("heading", heading)
            api.post("/api/presence", body)
        } else {
            // Without sharing, the position goes only into the query string; Double.toString does
            // not depend on the device locale.
            api.get("/api/presence?lat=$lat&lon=$lon")
        }
        return SocialJson.friendsHere(r)
    }

    suspend fun stopPresence() {
        // Errors are ignored and there is no request without a token.
        if (token != null) runCatching { api.delete("/api/presence") }
    }

    // MARK: — Спільнота
    suspend fun loadCommunity(pioneers: Boolean) {
        val r = track { api.get("/api/community" + if (pioneers) "?sort=pioneer" else "") }
        _community.value = SocialJson.people(r)
    }

    // MARK: — Карта
    suspend fun loadMarks(scope: String): List<UserMark> =
        SocialJson.marks(track { api.get("/api/marks?scope=$scope&limit=300") })

    /** Мітки в межах поточного видимого вікна карти (minLon,minLat,maxLon,maxLat). */
    suspend fun loadMapMarks(minLon: Double, minLat: Double, maxLon: Double, maxLat: Double) {
        val bbox = listOf(minLon, minLat, maxLon, maxLat).joinToString(",") {
            // Locale.US forces a dot separator; (30.5, 50.45, 30.6, 50.5) becomes
            // "30.5000,50.4500,30.6000,50.5000".
            String.format(Locale.US, "%.4f", it)
        }
        // Replaces the whole map list with the marks of this window.
        _mapMarks.value = SocialJson.marks(track { api.get("/api/marks?scope=all&bbox=$bbox") })
    }

    /** Мітки над конкретним POI. */
    suspend fun marksForPoi(poiId: String): List<UserMark> =
        SocialJson.marks(track { api.get("/api/marks?poi=${enc(poiId)}") })

    /** Створює мітку з видимістю [visibility]; з [poi] — прив'язує її до пам'ятки. */
    suspend fun createMark(title: String, note: String, emoji: String, lat: Double, lon: Double, visibility: MarkVisibility, poi: Poi? = null): MarkResult {
        val body = JSONObject().put("title", title).put("note", note).put("emoji", emoji)
            .put("lat", lat).put("lon", lon).put("visibility", visibility.api)
        poi?.let { body.put("poiId", it.id).put("poiName", it.name) }
        val r = track { api.post("/api/marks", body) }
        val m = SocialJson.mark(r.getJSONObject("mark"))
        // The new mark goes first and any earlier copy with the same id is dropped, so the list
        // never holds it twice.
        _mapMarks.value = listOf(m) + _mapMarks.value.filter { it.id != m.id }
        val msg = r.optString("message")
        // false when the server omits the flag.
        val pio = r.optBoolean("pioneer")
        return MarkResult(m, msg, pio)
    }

    /** Змінює видимість мітки на сервері й оновлює її на карті. */
    suspend fun setVisibility(id: String, v: MarkVisibility): MarkResult {
        val r = track { api.post("/api/marks/${enc(id)}", JSONObject().put("visibility", v.api)) }
        val m = SocialJson.mark(r.getJSONObject("mark"))
        // A mark not in mapMarks is not added; the list stays unchanged.
        _mapMarks.value = _mapMarks.value.map { if (it.id == id) m else it }
        val msg = r.optString("message")
        return MarkResult(m, msg, false)
    }

    /** Переміщує мітку на нову координату. */
    suspend fun moveMark(id: String, lat: Double, lon: Double): MarkResult {
        val r = track { api.post("/api/marks/${enc(id)}", JSONObject().put("lat", lat).put("lon", lon)) }
        val m = SocialJson.mark(r.getJSONObject("mark"))
        _mapMarks.value = _mapMarks.value.map { if (it.id == id) m else it }
        val msg = r.optString("message").ifBlank { "Мітку переміщено" }
        return MarkResult(m, msg, false)
    }

    // MARK: — Зворотний зв'язок
    suspend fun sendFeedback(kind: String, text: String, name: String?, contact: String?): String {
        val body = JSONObject().put("kind", kind).put("text", text)
            .put("name", name).put("contact", contact)
            .put("platform", "android").put("version", "2.2.1")
        val r = track { api.post("/api/feedback", body) }
        return r.optString("message", "Дякуємо за відгук!")
    }

    suspend fun deleteMark(id: String) {
        track { api.delete("/api/marks/${enc(id)}") }
        // Removed locally only after the server confirmed the delete.
        _mapMarks.value = _mapMarks.value.filter { it.id != id }
    }

    suspend fun report(id: String, reason: String): String {
        val r = track { api.post("/api/marks/${enc(id)}/report", JSONObject().put("reason", reason)) }
        return r.optString("message", "Скаргу надіслано")
    }

    // MARK: — Оновлення
    suspend fun checkUpdate(): AppVersion? {
        // Called without track, so errors reach the caller and leave error alone. A missing
        // versionCode counts as 0: code 3 sets update, while 2 or null clears it.
        val v = SocialJson.version(api.get("/api/app/version"))
        val newer = (v.versionCode ?: 0) > 2
        _update.value = if (newer) v else null
        return _update.value
    }

    fun downloadUrl(v: AppVersion): String? = v.fullUrl

    // MARK: — Прогрес → сервер (debounce)
    private fun startStatsSync() {
        // Any change in the three flows yields a new triple; repeats are dropped, and debounce
        // waits for 4000 ms of quiet. Three scans within 2 s cause one upload 4 s after the last.
        // The first value passes too, so a signed-in start uploads once. Failures are swallowed.
        scope.launch {
            combine(progress.bonuses, progress.discovered, progress.scans) { b, d, s ->
                Triple(b, d.size, s.size)
            }.distinctUntilChanged().debounce(4000).collect {
                if (token != null) runCatching { updateProfile(stats = true) }
            }
        }
    }

    /**
     * Encodes ids for use in a path; URLEncoder turns a space into "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    companion object {
        /** Сервер за замовчуванням (змінюється в налаштуваннях). */
        private const val DEFAULT_SERVER = "https://social-server.example"
        // Stored preference keys: renaming one makes the app stop reading values already saved
        // under it.
        private const val K_SERVER = "server_url"
        private const val K_PRESENCE = "share_presence"
        private const val K_TOKEN = "token"
    }
}
