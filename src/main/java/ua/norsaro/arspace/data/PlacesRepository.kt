/*
 * Keeps the points of interest around the user and around a chosen browse center, published as
 * state flows along with a loading status. Each load runs under one mutex, queries Overpass,
 * Wikipedia geosearch and a reverse geocoder, and merges whatever succeeds with nearby catalog
 * entries. The nearby set is refreshed through ensureAround or refreshNearby and saved to a JSON
 * file in app storage. That file is read back once on construction to fill the lists before the
 * network answers. Every loaded place also goes into an id map, so get can resolve places from
 * either set and from earlier loads.
 */
package ua.norsaro.arspace.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class PlacesRepository(context: Context, private val scope: CoroutineScope) {

    private val cacheFile = File(context.filesDir, "places_nearby.json")

    private val _nearby = MutableStateFlow<List<Poi>>(emptyList())
    val nearby: StateFlow<List<Poi>> = _nearby

    private val _browse = MutableStateFlow<List<Poi>>(emptyList())
    val browse: StateFlow<List<Poi>> = _browse

    private val _status = MutableStateFlow(PlacesStatus())
    val status: StateFlow<PlacesStatus> = _status

    /** Center of the last browse load; while null, the browse set mirrors the nearby set. */
    @Volatile var browseCenter: LatLon? = null
        private set

    /**
     * Seeded with the whole catalog and only ever added to; loads, the cache and remember all
     * write here, so entries outlive the lists they came from.
     */
    private val known = ConcurrentHashMap<String, Poi>().apply {
        PoiCatalog.all.forEach { put(it.id, it) }
    }
    private val mutex = Mutex()
    /**
     * Center, time and failure time of the last nearby refresh; ensureAround reads them to decide
     * whether a new load is due.
     */
    @Volatile private var nearbyCenter: LatLon? = null
    @Volatile private var nearbyTime = 0L
    @Volatile private var lastFailure = 0L
    /**
     * Set only while refreshNearby runs, so a second call made meanwhile returns at once instead
     * of waiting on the mutex.
     */
    @Volatile private var refreshing = false

    /**
     * Runs off the main thread; if a refresh has already filled the nearby list when the file is
     * read, only the id map is updated.
     */
    init { scope.launch(Dispatchers.IO) { loadCache() } }

    fun get(id: String): Poi? = known[id] ?: PoiCatalog.get(id)

    fun remember(p: Poi) { known[p.id] = p }

    /** Refreshes the nearby set when it is missing, too far from [pos] or too old; throttled after failures. */
    suspend fun ensureAround(pos: LatLon) {
        val c = nearbyCenter
        val now = System.currentTimeMillis()
        // Stale when there is no center yet, the user moved more than 1200 m, or the data is older
        // than 45 minutes; for example, data from 1000 m away and 10 minutes old still counts as
        // fresh.
        val stale = c == null || Geo.distance(c, pos) > 1200.0 ||
                now - nearbyTime > 45 * 60_000L
        // After a failed load, further attempts wait 30 seconds.
        if (stale && !refreshing && now - lastFailure > 30_000L) {
            refreshNearby(pos)
        }
    }

    suspend fun refreshNearby(pos: LatLon) {
        if (refreshing) return
        refreshing = true
        try {
            val result = load(pos, 1500)
            // A null result means both place sources failed; the old lists stay, and the failure
            // time starts the throttle in ensureAround.
            if (result == null) {
                lastFailure = System.currentTimeMillis()
                return
            }
            _nearby.value = result
            nearbyCenter = pos
            // Set before saveCache, which writes this time into the file.
            nearbyTime = System.currentTimeMillis()
            // While no browse center has been chosen, the browse list follows the nearby list.
            if (browseCenter == null) _browse.value = result
            saveCache(pos, result)
        } finally { refreshing = false }
    }

    /** Loads places around [center]; the list becomes the browse set. */
    suspend fun loadBrowse(center: LatLon) {
        val result = load(center, 1500) ?: return
        _browse.value = result
        browseCenter = center
    }

    /**
     * Serializes loads so status updates from nearby and browse loads don't interleave. Returns
     * null only when both Overpass and Wikipedia fail; a reverse-geocoding failure just keeps the
     * previous area name.
     */
    private suspend fun load(center: LatLon, radius: Int): List<Poi>? = mutex.withLock {
        _status.update { it.copy(loading = true, error = null) }
        val osm = runCatching { fetchOverpass(center, radius) }
        // Wikipedia is searched over twice the radius, capped at 10 km; 1500 m becomes 3000 m.
        val wiki = runCatching { fetchWiki(center, minOf(radius * 2, 10_000)) }
        val area = runCatching {
            PlaceParsers.parseReverseName(Net.get(reverseUrl(center)))
        }.getOrNull()

        if (osm.isFailure && wiki.isFailure) {
            _status.update { it.copy(loading = false, error = "Не вдалося завантажити місця — перевірте інтернет") }
            return@withLock null
        }
        // Catalog places are included within the radius plus 3 km, so 4500 m for a 1500 m load.
        val value = PlaceParsers.merge(center,
            PoiCatalog.all.filter { Geo.distance(center, it.latLon) < radius + 3000 },
            wiki.getOrDefault(emptyList()),
            osm.getOrDefault(emptyList()))
        value.forEach { known[it.id] = it }
        _status.value = PlacesStatus(
            loading = false,
            error = if (osm.isFailure) "OpenStreetMap тимчасово недоступний — показано дані Вікіпедії" else null,
            areaName = area ?: _status.value.areaName
        )
        value
    }

    private suspend fun fetchOverpass(c: LatLon, radius: Int): List<Poi> {
        val body = "data=" + Net.enc(PlaceParsers.overpassQuery(c, radius))
        // Any failure of the main Overpass server is retried once on a mirror; a failure there
        // propagates to load.
        val text = try {
            Net.postForm("https://overpass-api.de/api/interpreter", body)
        } catch (e: Exception) {
            Net.postForm("https://overpass.kumi.systems/api/interpreter", body)
        }
        return PlaceParsers.parseOverpass(text)
    }

    private suspend fun fetchWiki(c: LatLon, radius: Int): List<Poi> {
        val uk = runCatching { PlaceParsers.parseWiki(Net.get(PlaceParsers.wikiGeoUrl("uk", c, radius)), "uk") }
        // English results are fetched only when Ukrainian gives fewer than 25 places, with a
        // failed Ukrainian request counting as zero.
        val needEn = (uk.getOrNull()?.size ?: 0) < 25
        val en = if (needEn) runCatching {
            PlaceParsers.parseWiki(Net.get(PlaceParsers.wikiGeoUrl("en", c, radius)), "en")
        } else Result.success(emptyList())
        // Fails only when every request made failed; one working language is enough.
        if (uk.isFailure && en.isFailure) throw uk.exceptionOrNull() ?: IllegalStateException()
        // Drop English pages that lie within 60 m of a Ukrainian article.
        val ukList = uk.getOrDefault(emptyList())
        return ukList + en.getOrDefault(emptyList())
            .filter { e -> ukList.none { Geo.distance(it.latLon, e.latLon) < 60.0 } }
    }

    private fun reverseUrl(c: LatLon) =
        "https://nominatim.openstreetmap.org/reverse?format=jsonv2&zoom=10&accept-language=uk" +
                "&lat=${c.lat}&lon=${c.lon}"

    /** Place search via OpenStreetMap Nominatim. */
    suspend fun search(query: String): List<GeoResult> {
        val text = Net.get(
            "https://nominatim.openstreetmap.org/search?format=jsonv2&limit=6" +
                    "&accept-language=uk&q=" + Net.enc(query))
        return PlaceParsers.parseNominatim(text)
    }

    /** Wikipedia intro for [p], fetched on demand; null when unavailable. */
    suspend fun wikiExtract(p: Poi): String? {
        val lang = p.wikiLang ?: return null
        // A page id is preferred over a title; with neither, or without a language, there is
        // nothing to fetch.
        val select = p.wikiPageId?.let { "pageids=$it" }
            ?: p.wikiTitle?.let { "titles=" + Net.enc(it) } ?: return null
        val url = "https://$lang.wikipedia.org/w/api.php?action=query&format=json&formatversion=2" +
                "&prop=extracts&exintro=1&explaintext=1&redirects=1&$select"
        // Network and parse errors become null.
        return runCatching { PlaceParsers.parseExtract(Net.get(url)) }.getOrNull()
    }

    fun wikiUrl(p: Poi): String? = p.wikiLang?.let { lang ->
        when {
            // Here the title wins over the page id; spaces become underscores before encoding.
            p.wikiTitle != null -> "https://$lang.wikipedia.org/wiki/" +
                    Uri.encode(p.wikiTitle.replace(' ', '_'))
            p.wikiPageId != null -> "https://$lang.wikipedia.org/?curid=${p.wikiPageId}"
            else -> null
        }
    }

    // ---- cache ---------------------------------------------------------------

    private fun saveCache(center: LatLon, list: List<Poi>) = runCatching {
        // Write failures are swallowed by runCatching; the file holds the center, the refresh
        // time, the area name and the places.
        val arr = JSONArray(); list.forEach { arr.put(PoiJson.toJson(it)) }
        cacheFile.writeText(
            JSONObject()
                .put("lat", center.lat).put("lon", center.lon)
                .put("time", nearbyTime)
                .put("area", _status.value.areaName)
                .put("places", arr).toString()
        )
    }

    private fun loadCache() {
        runCatching {
            // Returns here leave loadCache itself, since runCatching is inline; any read or parse
            // error is swallowed.
            if (!cacheFile.exists()) return
            val root = JSONObject(cacheFile.readText())
            val arr = root.getJSONArray("places")
            val list = (0 until arr.length()).mapNotNull { PoiJson.fromJson(arr.getJSONObject(it)) }
            // Cached places join the id map even when a refresh already filled the list, so ids
            // from the previous session still resolve.
            list.forEach { known[it.id] = it }
            // A live result that arrived first is not overwritten by older cached data.
            if (_nearby.value.isNotEmpty()) return
            _nearby.value = list
            if (browseCenter == null) _browse.value = list
            nearbyCenter = LatLon(root.getDouble("lat"), root.getDouble("lon"))
            // Restoring the saved center and time lets ensureAround judge the cached list by where
            // and when it was loaded.
            nearbyTime = root.optLong("time")
            _status.update { it.copy(areaName = root.optString("area").ifBlank { null }) }
        }
    }
}
