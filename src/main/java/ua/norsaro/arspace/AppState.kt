package ua.norsaro.arspace

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.NavTarget
import ua.norsaro.arspace.data.AppRepository
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.BoardRepository
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.PlacesRepository
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.PoiCatalog
import ua.norsaro.arspace.data.PoiFilter
import ua.norsaro.arspace.data.SocialRepository
import ua.norsaro.arspace.ml.Recognizer
import ua.norsaro.arspace.sensors.HeadingProvider
import ua.norsaro.arspace.sensors.LocationTracker

/**
 * Спільний стан застосунку.
 */
class AppState(context: Context) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, such as the
     * polling loop and the location watchers.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    val repo = AppRepository(context)
    val location = LocationTracker(context)
    val heading = HeadingProvider(context)
    val recognizer = Recognizer()
    val ar = ArController()

    /** POI поруч. */
    val places = PlacesRepository(context, scope)
    /**
     * Declared after repo because it is passed in, and board after social for the same reason;
     * property initialisers run top to bottom.
     */
    val social = SocialRepository(context, scope, repo)
    val board = BoardRepository(context, social)

    val filter = MutableStateFlow(PoiFilter.ALL)

    /** Відкладений намір відкрити AR. */
    val pendingArIntent = MutableStateFlow<ArIntent?>(null)

    /** Точка, на якій сфокусувати карту. */
    val mapFocus = MutableStateFlow<LatLon?>(null)
    /** Активна ціль навігації. */
    val navTarget = MutableStateFlow<NavTarget?>(null)
    /** Допис, який показати на мапі. */
    val placeOnMap = MutableStateFlow<BoardPost?>(null)
    /** Режим вибору поточної точки на мапі. */
    val pickHere = MutableStateFlow(false)
    /** Запит створити нову мітку на мапі. */
    val newMarkRequest = MutableStateFlow(false)

    /** Позиція застосунку: 1) демо-точка; 2) інакше ручна позиція;
     *  3) інакше GPS; якщо нічого немає — null. */
    val position: StateFlow<LatLon?> = combine(location.location, repo.demoCity, repo.manualHere) { loc, demo, manual ->
        demo?.point
            ?: manual?.point
            ?: loc?.let { LatLon(it.latitude, it.longitude) }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** Поточна позиція: демо-точка, інакше ручна, інакше свіжий GPS-фікс. */
    fun preciseHere(): LatLon? =
        repo.demoCity.value?.point
            ?: repo.manualHere.value?.point
            ?: location.fresh()?.let { LatLon(it.latitude, it.longitude) }

    init {
        // Оновити соціальні дані, перевірити оновлення й відправити відкладене; помилки ігноруються.
        scope.launch {
            // Each step has its own runCatching, so a failure in one still lets the later steps
            // run, in this order.
            runCatching { social.refresh() }
            runCatching { social.checkUpdate() }
            runCatching { board.syncPending() }
        }
        // Підтягнути об'єкти навколо поточної позиції.
        scope.launch {
            // Runs again on every new position. StateFlow skips equal consecutive values, so an
            // unchanged point does not trigger a refetch.
            position.filterNotNull().collect { places.ensureAround(it) }
        }
        // Кожні 20 с: скинути прострочену ручну позицію й підтягнути об'єкти навколо.
        scope.launch {
            // Ends only when scope is cancelled, because delay is a cancellation point.
            while (true) {
                delay(20_000)
                repo.expireManualHere()
                position.value?.let { places.ensureAround(it) }
            }
        }
        // Якщо свіжий GPS-фікс підтверджує ручну позицію — скинути її.
        scope.launch {
            location.location.collect { loc ->
                val m = repo.manualHere.value ?: return@collect
                if (loc == null || !loc.hasAccuracy()) return@collect
                // A cached or stale fix must not clear a manual position that the user set.
                if (!LocationTracker.isFresh(loc.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos(), 30_000)) return@collect
                if (m.confirmedBy(LatLon(loc.latitude, loc.longitude), loc.accuracy.toDouble())) {
                    repo.setManualHere(null)
                }
            }
        }
    }

    /**
     * First non-null wins: nearby places, then discovered places, then the built-in catalog.
     */
    fun poi(id: String): Poi? = places.get(id) ?: repo.discoveredPlace(id) ?: PoiCatalog.get(id)
}
