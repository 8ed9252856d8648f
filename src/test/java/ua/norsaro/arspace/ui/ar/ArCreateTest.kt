package ua.norsaro.arspace.ui.ar

import android.Manifest
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.media3.common.Player
import java.time.Duration
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.snapshots.Snapshot
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.appState
import ua.norsaro.arspace.ar.ALIVE_MODES
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArMode
import ua.norsaro.arspace.ar.ObjKind
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.StandIn

/** The AR view with the ARCore stand-in and the stand-in server; one test a creation job. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ArSpaceApp::class, qualifiers = "w411dp-h891dp")
class ArCreateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var app: AppState
    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java) }

    @Before fun open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = screen.setup().get()
        app = activity.appState
        app.social.setServerUrl(StandIn.use())
        app.repo.setDemoCity(DemoCity.LVIV)
        app.repo.setArTipsDone()
        // The view's pulses and sweeps never end: the clock moves only with the frames below.
        activity.setContent { ArScreen(activity, app, onMap = {}, onMyLocation = {}, onFriends = {}, onOpenPoi = {}) }
        compose.mainClock.autoAdvance = false
        // GLSurfaceView never calls its renderer here: the test draws the frames.
        app.ar.renderer.onSurfaceCreated(null, null)
        app.ar.renderer.onSurfaceChanged(null, 411, 891)
        until { app.ar.state.value.tracking }
    }

    // A frame still queued would leave the main thread's Choreographer waiting for it in the next test.
    @After fun close() { app.scope.cancel(); screen.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    /** One frame of the view, with 32 ms of Compose's clock and of the main looper. */
    private fun frame() {
        app.ar.renderer.onDrawFrame(null)
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeBy(32)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32))
    }

    /** Draws frames until [what] holds. */
    private fun until(what: () -> Boolean) = compose.waitUntil(20_000) { frame(); what() }

    /** A dialog's window is looked up only once it has had its frames. */
    private fun settle() = repeat(10) { frame() }

    private fun shown(text: String) = until { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    private val objects get() = app.ar.state.value.objects

    @Test fun aDrawnStrokeBecomesADrawingObject() {
        app.pendingArIntent.value = ArIntent.Draw
        until { app.ar.state.value.mode == ArMode.DRAW }
        shown("Готово")
        // One finger across the view, a frame between moves as on a device.
        compose.onRoot().performTouchInput { down(Offset(60f, 230f)) }
        for (i in 1..8) {
            app.ar.renderer.onDrawFrame(null)
            compose.onRoot().performTouchInput { moveTo(Offset(60f + 20 * i, 230f + 8 * i)) }
        }
        compose.onRoot().performTouchInput { up() }
        until { app.ar.state.value.draftStrokes == 1 }
        compose.onNodeWithText("Готово").performClick()
        until { objects.any { it.kind == ObjKind.DRAWING } }
    }

    @Test fun aSurpriseScattersObjects() {
        app.pendingArIntent.value = ArIntent.Surprise
        shown("Розкидати")
        compose.onNodeWithText("Розкидати").performScrollTo().performClick()
        until { objects.count { it.kind == ObjKind.MODEL } == 3 }
        // A model's panel offers the alive motions; each one chosen notes its own label.
        app.ar.send(ArCommand.Select(objects.first { it.kind == ObjKind.MODEL }.id))
        ALIVE_MODES.drop(1).forEach { (_, label) ->
            shown(label)
            compose.onNodeWithText(label).performClick()
            until { runCatching { compose.onNodeWithText("«$label»", substring = true).assertExists() }.isSuccess }
        }
    }

    @Test fun aScanSavedFromTheStandInsFramesIsListed() {
        app.pendingArIntent.value = ArIntent.NewScan
        until { app.ar.state.value.volumePlaced }
        compose.onNodeWithText("Почати").performClick()
        until { app.ar.state.value.scanPoints >= 40 }
        compose.onNodeWithText("Готово").performClick()
        until { app.ar.state.value.mode == ArMode.SCAN_REVIEW }
        settle()
        compose.onNodeWithText("Назва сканування").performTextClearance()
        compose.onNodeWithText("Назва сканування").performTextInput("Коробка")
        compose.onNodeWithText("Зберегти").performClick()
        until { app.repo.scans.value.any { it.name == "Коробка" } }
    }

    @Test fun aWindowWithTextIsPlacedAndItsPostReachesTheServer() {
        app.pendingArIntent.value = ArIntent.Window
        settle()
        compose.onNodeWithText("Заголовок").performTextInput("Оголошення з Подолу")
        compose.onNodeWithText("Напис").performTextInput("Тут був сад")
        val video = "https://example.com/podil.mp4"
        compose.onNodeWithText("Відео чи музика: посилання https://…").performTextInput(video)
        compose.onNodeWithText("Поставити").performClick()
        until { objects.any { it.kind == ObjKind.WINDOW } }
        settle()
        val caption = "Вікно " + System.nanoTime()
        compose.onNodeWithText("Підпис").performTextInput(caption)
        compose.onNode(hasText("Опублікувати") and hasAnyAncestor(isDialog())).performClick()
        val at = DemoCity.LVIV.point
        until { runBlocking { app.board.nearby(at.lat, at.lon, 300) }.any { it.caption == caption && !it.id.startsWith("phone:") } }
        // The placed window shows its title and text in the live view; its video plays in it.
        compose.onNodeWithText("Оголошення з Подолу").assertIsDisplayed()
        compose.onNodeWithText("Тут був сад").assertIsDisplayed()
        compose.onNodeWithText("▶ Відео").performClick()
        settle()
        fun texture(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::texture)
        // ExoPlayer listens to the view it draws on; its listener belongs to the player.
        val listener = texture(screen.get().window.decorView)!!.surfaceTextureListener!!
        val player = listener.javaClass.getDeclaredField("this$0").apply { isAccessible = true }.get(listener) as Player
        assertEquals(video, player.currentMediaItem?.localConfiguration?.uri.toString())
    }
}
