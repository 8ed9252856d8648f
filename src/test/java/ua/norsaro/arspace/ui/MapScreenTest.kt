/*
 * Runs MapScreen inside ArSpaceApp and checks what the osmdroid MapView found in the view tree
 * draws: catalog markers near a demo city, a mark created by a long press in new-mark mode, and
 * the manual position set from the long-press menu. show() must come first, since it builds the
 * activity, takes AppState from the application, hides the network from osmdroid, points social at
 * the StandIn server and composes the screen. Markers are read as the titles of Marker overlays,
 * and presses go through MapEventsOverlay, so the checks see the map itself rather than Compose
 * nodes. close() tears the activity, the app scope and the tile database down after each test.
 */
package ua.norsaro.arspace.ui

import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.tileprovider.modules.SqlTileWriter
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.PoiCatalog
import ua.norsaro.arspace.data.StandIn
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = ArSpaceApp::class)
class MapScreenTest {
    // The screen's coroutines run on the main thread, as in the app (toasts need it).
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)

    /**
     * Assigned in show() and used by close(), so every test has to call show().
     */
    private lateinit var app: AppState
    /**
     * One controller per test instance, set up in show() and driven through pause, stop and
     * destroy in close().
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java)

    // The map's tile threads and the app's loops end with the test; osmdroid's tile database, held
    // in a static field, is closed so the next test opens its own.
    @After fun close() { activity.pause().stop().destroy(); app.scope.cancel(); SqlTileWriter().refreshDb() }

    /** Waits for [done], running what the app's coroutines and the server's answers posted to the main thread. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun show(): MapView {
        val activity = activity.setup().get()
        // The screen and the test share the AppState that ArSpaceApp holds.
        app = (activity.application as ArSpaceApp).appState
        // osmdroid sees no network, so no tile server is asked.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.social.setServerUrl(StandIn.use())
        activity.setContent { ArSpaceTheme { MapScreen(app, false, {}, {}, {}, {}, {}, {}) } }
        // Waiting for idle lets the MapView attach to the window before the tree is searched.
        compose.waitForIdle()
        // A depth-first search returns the first MapView met, or null, and the !! below turns null
        // into a failure.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /**
     * Gives marker titles in overlay order and drops every other overlay kind.
     */
    private fun markers(map: MapView) = map.overlays.filterIsInstance<Marker>().map { it.title }

    /** Long press in the middle of the map, through osmdroid's own events overlay. */
    private fun longPress(map: MapView): GeoPoint {
        // The press lands at the map's centre in pixels, so a 400×600 map gives (200, 300).
        val x = map.width / 2f; val y = map.height / 2f
        // single() fails if the screen added no events overlay or more than one.
        map.overlays.filterIsInstance<MapEventsOverlay>().single()
            .onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), map)
        compose.waitForIdle()
        // The same pixel is turned back into a GeoPoint through the map's projection, giving the
        // expected coordinates.
        return map.projection.fromPixels(x.toInt(), y.toInt()) as GeoPoint
    }

    @Test fun showsTheCatalogPlacesOfADemoCity() {
        val map = show()
        app.repo.setDemoCity(DemoCity.LVIV)
        // The expected names are the catalog places closer than 1000 to Lviv's point by
        // Geo.distance. The next assert rules out an empty list, for which containsAll would hold
        // at once.
        val names = PoiCatalog.all.filter { Geo.distance(it.latLon, DemoCity.LVIV.point) < 1000 }.map { it.name }
        assertTrue(names.isNotEmpty())
        waitFor { markers(map).containsAll(names) }
    }

    @Test fun longPressInNewMarkModeSavesAMarkThatAppears() {
        val map = show()
        runBlocking { app.social.register("Тестер", "🙂") }
        // Turning new-mark mode on before the press is what should bring up the form with «Назва».
        app.newMarkRequest.value = true
        compose.waitForIdle()
        val p = longPress(map)
        compose.onNodeWithText("Назва").performTextInput("Кав'ярня на розі")
        compose.onNodeWithText("Зберегти").performClick()
        waitFor { "Кав'ярня на розі" in markers(map) }
        val saved = runBlocking { app.social.loadMarks("mine") }.single { it.title == "Кав'ярня на розі" }
        // The saved latitude must match the pressed point to within 1e-6 degrees.
        assertEquals(p.latitude, saved.lat, 1e-6)
    }

    @Test fun imHereSetsTheManualPosition() {
        val map = show()
        val p = longPress(map)
        compose.onNodeWithText("🧍 Я тут").performClick()
        compose.waitForIdle()
        // manualHere holds the pressed point, and position follows it to within 1e-9 once the UI
        // is idle.
        assertEquals(p.latitude, app.repo.manualHere.value!!.lat, 1e-9)
        assertEquals(p.longitude, app.position.value!!.lon, 1e-9)
    }
}
