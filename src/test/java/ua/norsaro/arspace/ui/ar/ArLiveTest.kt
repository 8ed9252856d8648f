package ua.norsaro.arspace.ui.ar

import android.Manifest
import android.graphics.Rect
import android.media.Image
import android.os.Looper
import java.time.Duration
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import java.nio.ByteBuffer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.PoiCatalog
import ua.norsaro.arspace.scan.Affine
import ua.norsaro.arspace.scan.YuvSnapshot

/** The live AR view through MainActivity's Ar tab, with the ARCore stand-in's still device over a floor. */
@RunWith(RobolectricTestRunner::class)
class ArLiveTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: AppState get() = ApplicationProvider.getApplicationContext<ArSpaceApp>().appState

    /** Opens the Ar tab from Home and starts the renderer as the GL thread would. */
    private fun openAr() {
        val ctx = ApplicationProvider.getApplicationContext<ArSpaceApp>()
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        app.repo.setOnboarded(); app.repo.setArTipsDone()
        // The host starts ML Kit through the provider its manifest declares; Robolectric does not.
        MlKitContext.initializeIfNeeded(ctx)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("AR").performClick()
        waitFor("Розпізнати")
        app.ar.renderer.onSurfaceCreated(null, null)
        app.ar.renderer.onSurfaceChanged(null, 480, 800)
        frames()
    }

    /** Frames 100 ms apart on the main looper's clock, so the view's delays run too. */
    private fun frames(n: Int = 5) = repeat(n) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
        app.ar.renderer.onDrawFrame(null)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        frames(1)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun arTabOpensLiveViewAndATapOnTheFloorPlacesALibraryObject() {
        val item = ObjectLibrary.items.first { it.category == ObjectLibrary.categories.first() }
        app.pendingArIntent.value = ArIntent.Objects
        openAr()
        compose.onNodeWithText("${item.emoji} ${item.title}").performClick()
        compose.waitUntil(10_000) { frames(1); app.ar.state.value.placingTitle != null }
        compose.onAllNodes(isRoot())[0].performTouchInput { click(center) }
        waitFor("«${item.title}» у AR-просторі")
        compose.waitUntil(5_000) { frames(1); app.ar.state.value.objects.any { it.kind == ObjKind.MODEL && it.title == item.title } }
    }

    @Test fun recognisedFrameGivesTagsAndTheFirstBonus() {
        openAr()
        // The stand-in has no camera image: the scene says so, and the button works again.
        compose.onNodeWithText("Розпізнати").performClick()
        waitFor("Камера ще не готова")
        compose.onNodeWithText("Розпізнати").assertExists()
        // A green square on grey, as the camera would hand it over.
        app.ar.emit(ArEvent.Snapshot(YuvSnapshot.copy(yuvImage(640, 480, Rect(240, 160, 400, 320))),
            Affine.portraitFallback(480, 640, 640, 480), 480, 640))
        waitFor("Знайдено:")
        waitFor("за перше сканування")
        compose.waitUntil(5_000) { frames(1); app.ar.state.value.objects.any { it.kind == ObjKind.TAG } }
    }

    @Test fun navigationToAPlaceShowsItsDistance() {
        val opera = PoiCatalog.get("opera")!!
        val here = LatLon(opera.lat - 0.002, opera.lon)
        app.repo.setManualHere(here)
        app.pendingArIntent.value = ArIntent.FocusPoi(opera.id)
        openAr()
        compose.onNodeWithText("Вести").performClick()
        waitFor(Geo.formatDistance(Geo.distance(here, opera.latLon)))
    }

    /** A YUV_420_888 frame: grey with a green [box]. */
    private fun yuvImage(w: Int, h: Int, box: Rect): Image = object : Image() {
        fun plane(bytes: ByteArray, row: Int) = object : Plane() {
            override fun getRowStride() = row
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
        }
        val y = ByteArray(w * h) { i -> if (box.contains(i % w, i / w)) 125.toByte() else 128.toByte() }
        val u = ByteArray(w * h / 4) { i -> if (box.contains(i % (w / 2) * 2, i / (w / 2) * 2)) 92.toByte() else 128.toByte() }
        val v = ByteArray(w * h / 4) { i -> if (box.contains(i % (w / 2) * 2, i / (w / 2) * 2)) 68.toByte() else 128.toByte() }
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane(y, w), plane(u, w / 2), plane(v, w / 2))
        override fun close() {}
    }
}
