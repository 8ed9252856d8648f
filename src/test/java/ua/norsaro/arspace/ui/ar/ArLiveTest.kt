/*
 * Opens MainActivity's AR tab and drives the renderer by hand. openAr grants permissions, skips
 * onboarding and the AR tips, starts ML Kit, clicks the tab, then feeds the renderer its surface
 * callbacks and first frames. Each frame advances the main looper and Compose's clock by 100 ms
 * before drawing, so delayed work and animations keep pace with the frames. The tests then place a
 * library object with a tap, run recognition on a picture supplied through the arcore.camera
 * system property, and navigate to a catalog place.
 */
package ua.norsaro.arspace.ui.ar

import android.Manifest
import android.os.Looper
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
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
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.PoiCatalog

/** The live AR view through MainActivity's Ar tab, with the ARCore stand-in's still device over a floor. */
@RunWith(RobolectricTestRunner::class)
class ArLiveTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Read from the application on every use, so each access sees the AppState of the ArSpaceApp
     * that Robolectric built for this test.
     */
    private val app: AppState get() = ApplicationProvider.getApplicationContext<ArSpaceApp>().appState

    /** Opens the Ar tab from Home and starts the renderer as the GL thread would. */
    private fun openAr() {
        val ctx = ApplicationProvider.getApplicationContext<ArSpaceApp>()
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        // Both flags are set before the activity is built, so it opens at Home with neither
        // onboarding nor the AR tips shown.
        app.repo.setOnboarded(); app.repo.setArTipsDone()
        // The host starts ML Kit through the provider its manifest declares; Robolectric does not.
        MlKitContext.initializeIfNeeded(ctx)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("AR").performClick()
        // «Розпізнати» showing means the AR screen is composed, and only then does the renderer
        // get its surface, sized 480×800.
        waitFor("Розпізнати")
        app.ar.renderer.onSurfaceCreated(null, null)
        app.ar.renderer.onSurfaceChanged(null, 480, 800)
        frames()
    }

    /** Frames 100 ms apart on the main looper's clock, so the view's delays run too. */
    private fun frames(n: Int = 5) = repeat(n) {
        // The looper runs first, then the clock, then the draw, so each frame sees what the delays
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.mainClock.advanceTimeBy(100)
        app.ar.renderer.onDrawFrame(null)
    }

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        // Each poll draws one frame, so text that appears only through rendering can still be
        // found.
        frames(1)
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun arTabOpensLiveViewAndATapOnTheFloorPlacesALibraryObject() {
        // The first item of the first category, whose button label is its emoji, a space and its
        // title.
        val item = ObjectLibrary.items.first { it.category == ObjectLibrary.categories.first() }
        app.pendingArIntent.value = ArIntent.Objects
        openAr()
        compose.onNodeWithText("${item.emoji} ${item.title}").performClick()
        // placingTitle becomes non-null once the item is being placed, so the tap below happens in
        // placing mode.
        compose.waitUntil(10_000) { frames(1); app.ar.state.value.placingTitle != null }
        // A click at the centre of the first root hits the floor seen by the still device.
        compose.onAllNodes(isRoot())[0].performTouchInput { click(center) }
        waitFor("«${item.title}» у AR-просторі")
        // Besides the message, the state must hold a MODEL object with the same title.
        compose.waitUntil(5_000) { frames(1); app.ar.state.value.objects.any { it.kind == ObjKind.MODEL && it.title == item.title } }
    }

    @Test fun recognisedFrameGivesTagsAndTheFirstBonus() {
        openAr()
        // Without a picture the stand-in camera has no image: the scene says so, and the button works again.
        compose.onNodeWithText("Розпізнати").performClick()
        waitFor("Камера ще не готова")
        // The camera looks at a green square on grey.
        val picture = BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB)
        // In the 48×64 image, the square covers x 12..35 and y 20..43, 24 pixels a side, and every
        // other pixel is grey.
        for (y in 0 until 64) for (x in 0 until 48) picture.setRGB(x, y, if (x in 12..35 && y in 20..43) 0x29B43D else 0x808080)
        val file = File.createTempFile("camera", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        // The property names the PNG used as the camera image, and it is cleared at the end so
        // later tests again have none.
        System.setProperty("arcore.camera", file.path)
        compose.onNodeWithText("Розпізнати").performClick()
        waitFor("Знайдено:")
        // Next come the bonus line for the first scan and a TAG object in the scene.
        waitFor("за перше сканування")
        compose.waitUntil(5_000) { frames(1); app.ar.state.value.objects.any { it.kind == ObjKind.TAG } }
        System.clearProperty("arcore.camera")
    }

    @Test fun navigationToAPlaceShowsItsDistance() {
        val opera = PoiCatalog.get("opera")!!
        // Moving 0.002° of latitude south of the opera puts the device about 222 m away, so a
        // distance other than zero is shown.
        val here = LatLon(opera.lat - 0.002, opera.lon)
        app.repo.setManualHere(here)
        app.pendingArIntent.value = ArIntent.FocusPoi(opera.id)
        openAr()
        compose.onNodeWithText("Вести").performClick()
        // The expected text is built with Geo.formatDistance from Geo.distance between the same
        // two points.
        waitFor(Geo.formatDistance(Geo.distance(here, opera.latLon)))
    }
}
