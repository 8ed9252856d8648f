package ua.norsaro.arspace.ui.ar

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
        val glasses = mutableStateOf(false)
        activity.setContent { GlassesKeysEffect(ctl, cardboard = false, glasses = glasses.value) {} }
        fun press(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        compose.waitForIdle()
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(null, ctl.vrTheme)
        glasses.value = true; compose.waitForIdle()
        assertTrue(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(VrTheme.entries.first(), ctl.vrTheme)
        // Volume keys switch worlds only in the phone headset; with glasses they stay the system's.
        assertFalse(press(KeyEvent.KEYCODE_VOLUME_UP))
        glasses.value = false; compose.waitForIdle()
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(VrTheme.entries.first(), ctl.vrTheme)
    }
}
