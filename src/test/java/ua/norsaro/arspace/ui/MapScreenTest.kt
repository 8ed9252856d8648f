package ua.norsaro.arspace.ui

import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var app: AppState

    private fun show(): MapView {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        app = (activity.application as ArSpaceApp).appState
        // osmdroid sees no network, so no tile server is asked.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.social.setServerUrl(StandIn.use())
        activity.setContent { ArSpaceTheme { MapScreen(app, false, {}, {}, {}, {}, {}, {}) } }
        compose.waitForIdle()
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    private fun markers(map: MapView) = map.overlays.filterIsInstance<Marker>().map { it.title }

    /** Long press in the middle of the map, through osmdroid's own events overlay. */
    private fun longPress(map: MapView): GeoPoint {
        val x = map.width / 2f; val y = map.height / 2f
        map.overlays.filterIsInstance<MapEventsOverlay>().single()
            .onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0), map)
        compose.waitForIdle()
        return map.projection.fromPixels(x.toInt(), y.toInt()) as GeoPoint
    }

    @Test fun showsTheCatalogPlacesOfADemoCity() {
        val map = show()
        app.repo.setDemoCity(DemoCity.LVIV)
        val names = PoiCatalog.all.filter { Geo.distance(it.latLon, DemoCity.LVIV.point) < 1000 }.map { it.name }
        assertTrue(names.isNotEmpty())
        compose.waitUntil(15_000) { markers(map).containsAll(names) }
    }

    @Test fun longPressInNewMarkModeSavesAMarkThatAppears() {
        val map = show()
        runBlocking { app.social.register("Тестер", "🙂") }
        app.newMarkRequest.value = true
        compose.waitForIdle()
        longPress(map)
        compose.onNodeWithText("Назва").performTextInput("Кав'ярня на розі")
        compose.onNodeWithText("Зберегти").performClick()
        compose.waitUntil(15_000) { "Кав'ярня на розі" in markers(map) }
        assertTrue(runBlocking { app.social.loadMarks("mine") }.any { it.title == "Кав'ярня на розі" })
    }

    @Test fun imHereSetsTheManualPosition() {
        val map = show()
        val p = longPress(map)
        compose.onNodeWithText("🧍 Я тут").performClick()
        compose.waitForIdle()
        assertEquals(p.latitude, app.repo.manualHere.value!!.lat, 1e-9)
        assertEquals(p.longitude, app.position.value!!.lon, 1e-9)
    }
}
