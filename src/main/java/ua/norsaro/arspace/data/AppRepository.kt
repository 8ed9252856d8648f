/*
 * Keeps the app's local progress and settings in one private SharedPreferences file, and stores 3D
 * scans as files under filesDir/scans. Each value is read once at construction into a
 * MutableStateFlow that is exposed read-only as a StateFlow. The setters update the flow first and
 * then write the same value back with an asynchronous apply(). Rewards go through addBonus and
 * awardOnce, and one-time rewards are guarded by keys kept in a persisted awards set. discover,
 * addMood, saveScan and the activity hooks return BonusEvent records for the caller to display.
 * Each scan is three files sharing one id: the full cloud (.bin), a subsampled preview (.prev) and
 * the metadata (.json).
 */
package ua.norsaro.arspace.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import ua.norsaro.arspace.ar.SurpriseOptions
import ua.norsaro.arspace.scan.ScanCloud

/**
 * Локальний репозиторій: SharedPreferences (бонуси, знайдені місця, настрої, онбординг)
 * + файлове сховище 3D-сканів (.bin + .prev + .json).
 */
class AppRepository(context: Context) {

    /**
     * Property initializers run top to bottom, so prefs and scansDir must stay above the flows
     * whose initial values call loadMoods, loadScanMetas and loadDiscoveredPlaces.
     */
    private val prefs = context.getSharedPreferences("arspace", Context.MODE_PRIVATE)
    /**
     * mkdirs runs at construction, before loadScanMetas lists this directory for the initial scan
     * list.
     */
    private val scansDir = File(context.filesDir, "scans").apply { mkdirs() }
    private val exportDir = File(context.cacheDir, "exports")  // кеш для експорту .ply

    private val _bonuses = MutableStateFlow(prefs.getInt(K_BONUS, 0))
    val bonuses: StateFlow<Int> = _bonuses

    /**
     * The !! depends on the non-null default passed to getStringSet. toSet takes a separate copy,
     * so later "+" operations never touch the set instance held by preferences.
     */
    private val _discovered = MutableStateFlow(prefs.getStringSet(K_DISC, emptySet())!!.toSet())
    val discovered: StateFlow<Set<String>> = _discovered

    private val _moods = MutableStateFlow(loadMoods())
    val moods: StateFlow<List<Mood>> = _moods

    private val _scans = MutableStateFlow(loadScanMetas())
    val scans: StateFlow<List<ScanMeta>> = _scans

    private val _discoveredPlaces = MutableStateFlow(loadDiscoveredPlaces())
    val discoveredPlaces: StateFlow<List<Poi>> = _discoveredPlaces

    /**
     * The city is stored by enum name. A stored name that no longer matches any DemoCity becomes
     * null instead of throwing at startup.
     */
    private val _demo = MutableStateFlow<DemoCity?>(
        prefs.getString(K_DEMO_CITY, null)?.let { runCatching { DemoCity.valueOf(it) }.getOrNull() }
    )
    val demoCity: StateFlow<DemoCity?> = _demo

    // онбординг
    private val _onboarded = MutableStateFlow(prefs.getBoolean(K_ONB, false))
    val onboarded: StateFlow<Boolean> = _onboarded

    // лічильники активності
    private val _holograms = MutableStateFlow(prefs.getInt(K_HOLO, 0))
    val hologramsPlaced: StateFlow<Int> = _holograms

    private val _recognitions = MutableStateFlow(prefs.getInt(K_REC, 0))
    val recognitions: StateFlow<Int> = _recognitions

    // одноразові бонуси за досягнення (ключі)
    private val _awarded = MutableStateFlow(prefs.getStringSet(K_AWARDS, emptySet())!!.toSet())

    // 3D-радар замість AR-камери
    private val _preferRadar = MutableStateFlow(prefs.getBoolean(K_RADAR, false))
    val preferRadar: StateFlow<Boolean> = _preferRadar

    /**
     * Same pattern as the other flags: the in-memory flow changes immediately and the preference
     * is written in the background.
     */
    fun setPreferRadar(v: Boolean) { _preferRadar.value = v; prefs.edit().putBoolean(K_RADAR, v).apply() }

    // одноразові підказки перед першим AR-сеансом
    private val _arTipsDone = MutableStateFlow(prefs.getBoolean(K_AR_TIPS, false))
    val arTipsDone: StateFlow<Boolean> = _arTipsDone
    fun setArTipsDone() { _arTipsDone.value = true; prefs.edit().putBoolean(K_AR_TIPS, true).apply() }

    // одноразова примітка про безпеку
    private val _safetyNoteSeen = MutableStateFlow(prefs.getBoolean(K_SAFETY_NOTE, false))
    val safetyNoteSeen: StateFlow<Boolean> = _safetyNoteSeen
    fun setSafetyNoteSeen() { _safetyNoteSeen.value = true; prefs.edit().putBoolean(K_SAFETY_NOTE, true).apply() }

    // ручна точка «тут» (fallback локації); неактивна точка при старті відкидається
    private val _manualHere = MutableStateFlow(
        ManualHere.parse(prefs.getString(K_MANUAL_HERE, null))?.takeIf { it.active() })
    val manualHere: StateFlow<ManualHere?> = _manualHere
    /**
     * A point is stamped with the current time when it is set. Passing null clears the flow, and
     * putString with null removes the stored key.
     */
    fun setManualHere(p: LatLon?) {
        val m = p?.let { ManualHere(it.lat, it.lon, System.currentTimeMillis()) }
        _manualHere.value = m
        prefs.edit().putString(K_MANUAL_HERE, m?.encode()).apply()
    }

    // скидає ручну точку, якщо вона вже неактивна
    fun expireManualHere(now: Long = System.currentTimeMillis()) {
        // Does nothing when no point is set. Otherwise it clears the point only when
        // ManualHere.active reports false for the given time.
        val m = _manualHere.value ?: return
        if (!m.active(now)) setManualHere(null)
    }

    // «Сюрприз»: поточні налаштування
    private val _surprise = MutableStateFlow(SurpriseOptions.parse(prefs.getString(K_SURPRISE, null)))
    val surprise: StateFlow<SurpriseOptions> = _surprise
    /**
     * The options are stored as JSON from toJson. At startup SurpriseOptions.parse receives that
     * string, or null if nothing has been stored.
     */
    fun setSurprise(o: SurpriseOptions) {
        _surprise.value = o
        prefs.edit().putString(K_SURPRISE, o.toJson()).apply()
    }

    // повторно показати AR-підказки
    fun resetArTips() { _arTipsDone.value = false; prefs.edit().putBoolean(K_AR_TIPS, false).apply() }

    // фільтр: показувати незнайомих авторів + список прихованих авторів
    private val _showStrangers = MutableStateFlow(prefs.getBoolean(K_STRANGERS, true))
    val showStrangers: StateFlow<Boolean> = _showStrangers
    fun setShowStrangers(v: Boolean) {
        _showStrangers.value = v
        prefs.edit().putBoolean(K_STRANGERS, v).apply()
    }

    private val _hiddenAuthors = MutableStateFlow(loadHidden())
    /**
     * Maps authorId to a display name and is persisted as one JSON object under K_HIDDEN.
     */
    val hiddenAuthors: StateFlow<Map<String, String>> = _hiddenAuthors  // authorId -> name

    /**
     * Blank ids are ignored. Hiding an id that is already hidden replaces its stored name.
     */
    fun hideAuthor(id: String, name: String) {
        if (id.isBlank()) return
        _hiddenAuthors.value = _hiddenAuthors.value + (id to name); saveHidden()
    }
    fun unhideAuthor(id: String) {
        _hiddenAuthors.value = _hiddenAuthors.value - id; saveHidden()
    }
    /** Чи показувати вміст автора. */
    fun allowed(authorId: String, mine: Boolean, friend: Boolean): Boolean =
        mine || (!_hiddenAuthors.value.containsKey(authorId) &&
            (friend || _showStrangers.value))

    /**
     * A malformed or missing string gives an empty map. optString reads a non-string value as text
     * instead of failing.
     */
    private fun loadHidden(): Map<String, String> = runCatching {
        val o = JSONObject(prefs.getString(K_HIDDEN, "{}") ?: "{}")
        o.keys().asSequence().associateWith { o.optString(it) }
    }.getOrDefault(emptyMap())

    /**
     * Rewrites the whole map on every change instead of patching a single entry.
     */
    private fun saveHidden() {
        val o = JSONObject(); _hiddenAuthors.value.forEach { (k, v) -> o.put(k, v) }
        prefs.edit().putString(K_HIDDEN, o.toString()).apply()
    }

    fun setOnboarded() { _onboarded.value = true; prefs.edit().putBoolean(K_ONB, true).apply() }
    fun setDemoCity(city: DemoCity?) {
        _demo.value = city
        prefs.edit().putString(K_DEMO_CITY, city?.name).apply()
    }

    // знайдене POI за id
    fun discoveredPlace(id: String): Poi? = _discoveredPlaces.value.firstOrNull { it.id == id }

    // кількість знайдених пам'яток (LANDMARK)
    val landmarksDiscovered: Int
        get() = _discoveredPlaces.value.count { it.category == PoiCategory.LANDMARK }

    // ===== Бонуси =====
    @Synchronized
    private fun addBonus(n: Int) {
        // This read-modify-write runs under the instance lock and has no upper bound.
        // resetProgress sets the total back to 0.
        _bonuses.value = _bonuses.value + n
        prefs.edit().putInt(K_BONUS, _bonuses.value).apply()
    }

    @Synchronized
    private fun awardOnce(key: String): Boolean {
        // Returns true only the first time a key is seen. The key set is persisted, so a reward
        // stays claimed across restarts until resetProgress clears it.
        if (key in _awarded.value) return false
        _awarded.value = _awarded.value + key
        prefs.edit().putStringSet(K_AWARDS, _awarded.value).apply()
        return true
    }

    @Synchronized
    fun discover(poi: Poi): List<BonusEvent> {
        // A place that was already discovered returns an empty list, so it earns no bonus and is
        // not added again.
        if (poi.id in _discovered.value) return emptyList()
        _discovered.value = _discovered.value + poi.id
        // Newest places go first, and the same list is then saved as JSON.
        _discoveredPlaces.value = listOf(poi) + _discoveredPlaces.value
        saveDiscoveredPlaces()
        prefs.edit().putStringSet(K_DISC, _discovered.value).apply()

        val events = mutableListOf<BonusEvent>()
        addBonus(poi.bonus)
        events += BonusEvent(poi.bonus, "SMART бонусів", "за відкриття локації!")

        if (poi.category == PoiCategory.LANDMARK) {
            // колекції по 5 пам'яток: бонус на 3-й і на 5-й
            val total = landmarksDiscovered
            val set = 5
            // Worked example: total 8 gives inSet = (7 % 5) + 1 = 3 and setNo = 7 / 5 + 1 = 2, so
            // key col_2_3 pays 30. total 10 gives inSet 5, setNo 2, and col_2_5 pays 100.
            val inSet = ((total - 1) % set) + 1
            val setNo = ((total - 1) / set) + 1
            // The award key ties each milestone to its collection number, so each one can pay at
            // most once.
            if (inSet == 3 && awardOnce("col_${setNo}_3")) {
                addBonus(30); events += BonusEvent(30, "Бонус за колекцію", "Ви зібрали 3/5 пам'яток колекції №$setNo!", isCollection = true)
            }
            if (inSet == set && awardOnce("col_${setNo}_5")) {
                addBonus(100); events += BonusEvent(100, "Колекцію зібрано!", "Колекція №$setNo: 5/5 пам'яток відкрито", isCollection = true)
            }
        }
        return events
    }

    @Synchronized
    fun addMood(poiId: String, emoji: String, text: String): BonusEvent {
        // The text is trimmed and the mood is timestamped. Newest moods go first, and the list is
        // persisted before the fixed bonus of 5 is added.
        _moods.value = listOf(Mood(poiId, emoji, text.trim(), System.currentTimeMillis())) + _moods.value
        saveMoods()
        addBonus(5)
        return BonusEvent(5, "SMART бонусів", "за ваш настрій!")
    }

    /** Бонус першовідкривача — нараховується при кожному виклику. */
    fun onPioneer(placeName: String): BonusEvent {
        // There is no dedup key here, so every call adds PIONEER_BONUS.
        addBonus(PIONEER_BONUS)
        return BonusEvent(PIONEER_BONUS, "Першовідкривач!", "Ви першим залишили мітку: $placeName", isCollection = true)
    }

    /** Успішне розпізнавання. За перше — бонус. */
    fun onRecognition(): BonusEvent? {
        // The counter grows on every call. Only the first successful call also earns 20, through
        // the first_recognition key.
        _recognitions.value = _recognitions.value + 1
        prefs.edit().putInt(K_REC, _recognitions.value).apply()
        if (awardOnce("first_recognition")) {
            addBonus(20)
            return BonusEvent(20, "SMART бонусів", "за перше сканування оточення!")
        }
        return null
    }

    /** Розміщення голограми. За першу — бонус. */
    fun onHologramPlaced(): BonusEvent? {
        // Same scheme as onRecognition, with the first_hologram key and a bonus of 25.
        _holograms.value = _holograms.value + 1
        prefs.edit().putInt(K_HOLO, _holograms.value).apply()
        if (awardOnce("first_hologram")) {
            addBonus(25)
            return BonusEvent(25, "SMART бонусів", "за подорож у часі!")
        }
        return null
    }

    // ===== 3D-сканування =====

    /** Зберігає хмару під новим id + preview + meta. Повертає meta і бонус за перший скан (або null). */
    fun saveScan(name: String, cloud: ScanCloud): Pair<ScanMeta, BonusEvent?> {
        // The id is the first 8 characters of a random UUID, which is the hex block before its
        // first hyphen. The id is shared by all three files of the scan.
        val id = UUID.randomUUID().toString().substring(0, 8)
        ScanCloud.write(File(scansDir, "$id.bin"), cloud)
        // The preview holds at most what subsample(1800) returns. loadPreview falls back to
        // subsampling the full cloud when this file cannot be read.
        ScanCloud.write(File(scansDir, "$id.prev"), cloud.subsample(1800))
        val meta = ScanMeta(
            id = id, name = name.ifBlank { "3D-скан" }, created = System.currentTimeMillis(),
            points = cloud.size, width = cloud.width, height = cloud.height, depth = cloud.depth
        )
        // The metadata is written after both clouds. loadScanMetas lists only .json files, so a
        // scan without this file does not appear after a restart.
        File(scansDir, "$id.json").writeText(metaToJson(meta).toString())
        // Prepending keeps the newest-first order that loadScanMetas produces by sorting on
        // created.
        _scans.value = listOf(meta) + _scans.value
        var bonus: BonusEvent? = null
        if (awardOnce("first_scan")) {
            addBonus(50); bonus = BonusEvent(50, "SMART бонусів", "за перший 3D-скан!")
        }
        return meta to bonus
    }

    fun loadScan(id: String): ScanCloud? = ScanCloud.read(File(scansDir, "$id.bin"))
    /**
     * A null from the .prev read triggers a full load and a subsample with the same 1800 limit
     * used when saving.
     */
    fun loadPreview(id: String): ScanCloud? =
        ScanCloud.read(File(scansDir, "$id.prev")) ?: loadScan(id)?.subsample(1800)

    fun deleteScan(id: String) {
        // File.delete returns false for a missing file instead of throwing, so a partly written
        // scan can still be removed.
        listOf("bin", "prev", "json").forEach { File(scansDir, "$id.$it").delete() }
        _scans.value = _scans.value.filterNot { it.id == id }
    }

    /** Змінити назву скану; порожня назва лишає попередню. */
    fun renameScan(id: String, name: String) {
        // An unknown id is a no-op. Only the .json file is rewritten, and the cloud files keep
        // their id-based names.
        val m = _scans.value.firstOrNull { it.id == id } ?: return
        val upd = m.copy(name = name.ifBlank { m.name })
        File(scansDir, "$id.json").writeText(metaToJson(upd).toString())
        _scans.value = _scans.value.map { if (it.id == id) upd else it }
    }

    /** Експорт скану у .ply. Повертає файл у cache/exports. */
    fun exportPly(id: String): File? {
        val cloud = loadScan(id) ?: return null
        val meta = _scans.value.firstOrNull { it.id == id }
        // Every run of characters other than letters, digits, underscore and hyphen becomes one
        // underscore, capped at 40 characters. For example, "Мій скан #1" becomes "Мій_скан_1". If
        // the metadata is missing, the id is used instead.
        val safe = (meta?.name ?: id).replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").take(40)
        // Appending the id keeps exports of identically named scans from overwriting each other.
        val file = File(exportDir, "${safe}_$id.ply")
        ScanCloud.writePly(file, cloud)
        return file
    }

    // ===== Скидання прогресу =====
    fun resetProgress() {
        // Only progress is cleared. Scans, onboarding, radar, tips, hidden authors, the manual
        // point, surprise options and the demo city are kept.
        _bonuses.value = 0
        _discovered.value = emptySet()
        _discoveredPlaces.value = emptyList()
        _moods.value = emptyList()
        _awarded.value = emptySet()
        _holograms.value = 0
        _recognitions.value = 0
        // All progress keys are written in one editor, so they are applied together.
        prefs.edit().putInt(K_BONUS, 0)
            .putStringSet(K_DISC, emptySet())
            .putStringSet(K_AWARDS, emptySet())
            .putInt(K_HOLO, 0)
            .putInt(K_REC, 0)
            .putString(K_MOODS, "[]")
            .putString(K_DISC_PLACES, "[]")
            .apply()
    }

    // ===== Збереження (JSON) =====
    private fun loadScanMetas(): List<ScanMeta> {
        // listFiles can return null, which orEmpty turns into an empty array. A file that fails to
        // parse is skipped through mapNotNull, and missing w, h or d values default to 0.
        val files = scansDir.listFiles { f -> f.name.endsWith(".json") }.orEmpty()
        return files.mapNotNull { f ->
            runCatching {
                val o = JSONObject(f.readText())
                ScanMeta(
                    o.getString("id"), o.getString("name"), o.getLong("created"),
                    o.getInt("points"), o.optDouble("w", 0.0).toFloat(),
                    o.optDouble("h", 0.0).toFloat(), o.optDouble("d", 0.0).toFloat()
                )
            }.getOrNull()
        }.sortedByDescending { it.created }
    }

    /**
     * The short keys w, h and d must match the names read in loadScanMetas.
     */
    private fun metaToJson(m: ScanMeta) = JSONObject()
        .put("id", m.id).put("name", m.name).put("created", m.created)
        .put("points", m.points).put("w", m.width).put("h", m.height).put("d", m.depth)

    /**
     * runCatching wraps the whole loop, so a single malformed entry empties the entire mood list.
     * A missing text field reads as an empty string.
     */
    private fun loadMoods(): List<Mood> = runCatching {
        val a = JSONArray(prefs.getString(K_MOODS, "[]"))
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Mood(o.getString("poi"), o.getString("emoji"), o.optString("text"), o.getLong("time"))
        }
    }.getOrElse { emptyList() }

    private fun saveMoods() {
        val a = JSONArray()
        _moods.value.forEach {
            a.put(JSONObject().put("poi", it.poiId).put("emoji", it.emoji).put("text", it.text).put("time", it.time))
        }
        prefs.edit().putString(K_MOODS, a.toString()).apply()
    }

    /**
     * Entries for which PoiJson.fromJson returns null are skipped one by one. An exception
     * anywhere still empties the whole list.
     */
    private fun loadDiscoveredPlaces(): List<Poi> = runCatching {
        val a = JSONArray(prefs.getString(K_DISC_PLACES, "[]"))
        (0 until a.length()).mapNotNull { PoiJson.fromJson(a.getJSONObject(it)) }
    }.getOrElse { emptyList() }

    private fun saveDiscoveredPlaces() {
        val a = JSONArray()
        _discoveredPlaces.value.forEach { a.put(PoiJson.toJson(it)) }
        prefs.edit().putString(K_DISC_PLACES, a.toString()).apply()
    }

    companion object {
        const val COLLECTION_SIZE = 5
        /** Бонус першовідкривача. */
        const val PIONEER_BONUS = 50
        /**
         * These strings are the stored preference names. Renaming one leaves the previously saved
         * value unreadable.
         */
        private const val K_RADAR = "prefer_radar"
        private const val K_STRANGERS = "show_strangers"
        private const val K_HIDDEN = "hidden_authors"
        private const val K_BONUS = "bonus"
        private const val K_DISC = "discovered"
        private const val K_DISC_PLACES = "discovered_places"
        private const val K_DEMO_CITY = "demo_city"
        private const val K_MOODS = "moods"
        private const val K_ONB = "onboarded"
        private const val K_HOLO = "holograms"
        private const val K_REC = "recognitions"
        private const val K_AWARDS = "awards"
        private const val K_SURPRISE = "surprise_options"
        private const val K_AR_TIPS = "ar_tips_done"
        private const val K_SAFETY_NOTE = "safety_note_seen"
        private const val K_MANUAL_HERE = "manual_here"
    }
}
