/*
 * Checks that a remote key reaches the AR controller only while GlassesKeysEffect is composed with
 * glasses on. The local glasses helper recomposes the activity with the flag, then pumps state and
 * the main looper until the controller's keyHandler is present exactly when the flag is true. The
 * press helper sends a down and an up and reports whether the down was handled. The test runs off,
 * on, off, so a handler that is installed but never removed would fail it.
 */
package ua.norsaro.arspace.ui.ar

import android.os.Looper
import android.view.KeyEvent
import java.time.Duration
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.ar.gl.VrTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = ArSpaceApp::class)
class GlassesKeysTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aRemoteKeyReachesTheHandlerOnlyWhileGlassesModeHoldsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ctl = (activity.application as ArSpaceApp).appState.ar
        // waitUntil, not waitForIdle: screens left by other test classes may never idle.
        fun glasses(on: Boolean) {
            activity.setContent { GlassesKeysEffect(ctl, cardboard = false, glasses = on) {} }
            compose.waitUntil {
                // Each poll pushes pending state writes to composition and runs 20 ms of
                // main-looper work, so the effect can set or clear keyHandler.
                Snapshot.sendApplyNotifications(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                (ctl.keyHandler != null) == on
            }
        }
        // The result is the ACTION_DOWN's handled flag; the matching ACTION_UP follows so no key
        // is left held down.
        fun press(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        glasses(false)
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(null, ctl.vrTheme)
        glasses(true)
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // One DPAD_RIGHT from no theme lands on the first VrTheme entry.
        assertEquals(VrTheme.entries.first(), ctl.vrTheme)
        // Volume keys switch worlds only in the phone headset; with glasses they stay the system's.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        glasses(false)
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // Once the handler is gone, the press goes unhandled and the theme keeps its last value.
        assertEquals(VrTheme.entries.first(), ctl.vrTheme)
    }
}
