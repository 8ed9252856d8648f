/*
 * Drives MetaverseEffects and MetaverseHub on a plain ComponentActivity against the app's shared
 * AppState, and checks what they save and read back. The open and hub flags decide what show
 * composes, so a test can close and reopen the view without a new activity. settle advances
 * composition and the main looper until a condition holds. The tests cover a chosen world and
 * effect, a lens preset, and shared presence with a second account through the social server.
 * close turns the view off before cancelling app.scope, so its loops stop with the test.
 */
package ua.norsaro.arspace.ui.ar

import android.Manifest
import android.os.Looper
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.appState
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.gl.FxKind
import ua.norsaro.arspace.ar.gl.VrTheme
import ua.norsaro.arspace.data.AppRepository
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.SocialRepository
import ua.norsaro.arspace.data.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = ArSpaceApp::class)
class MetaverseHubTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Kept so close can destroy the activity after each test.
     */
    private val screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = screen.get()
    private val app = activity.appState
    /** The AR view is open while true; the hub sheet while [hub] is true. */
    private val open = mutableStateOf(true)
    private val hub = mutableStateOf(true)

    /**
     * ui comes from ctl.state, and the hub's dismiss callback clears hub, so only the effects stay
     * composed.
     */
    private fun show(ctl: ArController) = activity.setContent {
        val ui by ctl.state.collectAsState()
        if (open.value) {
            MetaverseEffects(app, ctl, ui) {}
            if (hub.value) MetaverseHub(app, ctl, ui, {}) { hub.value = false }
        }
    }

    /** Lets the screen recompose without waiting for all of Compose to idle (views left open by
     *  other test classes may never idle); [done] is what the step must reach. */
    private fun settle(done: () -> Boolean = { true }) = compose.waitUntil(5_000) {
        // Fails after 5 s; each poll flushes snapshot writes and runs 20 ms of main-looper work
        // before testing done.
        Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); done()
    }

    // The presence loop and the app's own loops must not outlive their test.
    @After fun close() { open.value = false; settle(); app.scope.cancel(); screen.destroy() }

    @Test fun aWorldChosenInTheHubStaysAfterReopeningAndTheEffectIsReadBack() {
        show(app.ar)
        compose.onNodeWithText(VrTheme.SPACE.title).performClick()
        assertEquals(VrTheme.SPACE, app.ar.vrTheme)
        // Sets hub again so the hub is composed for the effects step.
        hub.value = true
        compose.onNodeWithText("✨ Ефекти").performClick()
        compose.onNodeWithText(FxKind.SNOW.title).performClick()
        // The view closes and opens again: the world is still chosen.
        open.value = false; settle()
        open.value = true; settle()
        assertEquals(VrTheme.SPACE, app.ar.state.value.vrTheme)
        // The saved effect comes back into a fresh controller when its view opens.
        val next = ArController()
        // A fresh ArController starts without the effect, so settle passes only once
        // MetaverseEffects has read SNOW back into it.
        show(next); settle { next.effect == FxKind.SNOW }
    }

    @Test fun aLensPresetIsSavedAndReadBack() {
        activity.setContent {
            val ui by app.ar.state.collectAsState()
            Column { GlassesContent(app.ar, ui, {}, {}) }
        }
        compose.onNodeWithText(LensPreset.VR_BOX.title).performClick()
        // LensPreset.current derives the preset from the controller and its lensCorrection, so
        // this checks the click changed that correction.
        assertEquals(LensPreset.VR_BOX, LensPreset.current(app.ar, app.ar.lensCorrection))
        val next = ArController()
        hub.value = false
        // With hub off, only MetaverseEffects is composed, and it must restore VR_BOX into the new
        // controller.
        show(next); settle { LensPreset.current(next, next.lensCorrection) == LensPreset.VR_BOX }
    }

    @Test fun sharedPresenceGivesAFriendsDistance() {
        val here = LatLon(49.8419, 24.0315)
        val there = LatLon(49.8430, 24.0330)
        app.social.setServerUrl(StandIn.use())
        // A second account's client on the same context, with its own IO scope, playing the
        // friend.
        val friend = SocialRepository(activity.applicationContext, CoroutineScope(Dispatchers.IO), AppRepository(activity.applicationContext))
        // The app adds the friend by its friend code and the friend accepts by the app's id. Then
        // the friend shares its presence at there with a wave emoji, which becomes waving below.
        runBlocking {
            friend.register("Петро", "🦉")
            app.social.register("Оля", "🎨")
            app.social.addFriend(friend.profile.value!!.friendCode)
            friend.acceptFriend(app.social.profile.value!!.id)
            friend.presence(there.lat, there.lon, 5f, null, "👋", share = true)
        }
        app.social.setSharePresence(true)
        app.repo.setManualHere(here)
        hub.value = false
        show(app.ar)
        // The presence loop runs only while the view is open with sharing on; it fills ar.friends.
        settle { app.ar.friends.isNotEmpty() }
        val f = app.ar.friends.single()
        assertEquals("Петро", f.name)
        // Allows 5 m between the listed distance and Geo.distance of the two points.
        assertEquals(Geo.distance(here, there), f.distanceM, 5.0)
        assertEquals(true, f.waving)
        // The app shared its own place too: the friend sees it.
        val back = runBlocking { friend.presence(there.lat, there.lon, 5f, null, "", share = false) }
        assertEquals(listOf("Оля"), back.map { it.name })
        // The live view, its compass towards him, labels him over his avatar.
        open.value = false; settle()
        // Camera permission lets ArScreen open its live view.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val live = Robolectric.buildActivity(MainActivity::class.java).setup()
        live.get().setContent { ArScreen(live.get(), app, onMap = {}, onMyLocation = {}, onFriends = {}, onOpenPoi = {}) }
        // The renderer is called by hand with null GL arguments and an 480x800 surface.
        app.ar.renderer.onSurfaceCreated(null, null)
        app.ar.renderer.onSurfaceChanged(null, 480, 800)
        settle {
            // Each poll turns the compass to the friend's bearing and draws a frame. It waits for
            // one node whose text holds both the avatar label and the formatted distance.
            app.ar.compassHeading = Geo.bearing(here, there).toFloat()
            app.ar.renderer.onDrawFrame(null)
            compose.onAllNodes(hasText("🦉 Петро", substring = true) and hasText(Geo.formatDistance(f.distanceM), substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        live.pause().stop().destroy()
    }
}
