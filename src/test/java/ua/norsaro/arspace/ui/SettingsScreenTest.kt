/*
 * Composes SettingsScreen over a fresh AppState and checks two paths. The first is choosing a demo
 * city, which moves app.position, then choosing none, which clears it. The second is the server
 * address field, which rejects an address that is not http(s), stores a good one in shared
 * preferences without its trailing slash, and then receives feedback. open() calls StandIn.use()
 * before the AppState is made.
 */
package ua.norsaro.arspace.ui

import android.app.Application
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun open(): AppState {
        StandIn.use()
        val app = AppState(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SettingsScreen(app, {}, {}) }
        return app
    }

    /**
     * Scrolls first because the control may lie outside the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun choosingADemoCityMovesThePosition() {
        val app = open()
        click(DemoCity.KYIV.title)
        compose.waitForIdle()
        // The position equals the chosen city's point once composition has settled.
        assertEquals(DemoCity.KYIV.point, app.position.value)
        click("Без демо — моє місце")
        compose.waitForIdle()
        // The no-demo choice sets demoCity back to null.
        assertEquals(null, app.repo.demoCity.value)
    }

    @Test fun serverAddressIsCheckedSavedAndUsedForFeedback() {
        val app = open()
        // Index 0 is the server address field and index 1 is the feedback field, following their
        // order on screen.
        val field = compose.onAllNodes(hasSetTextAction())
        val before = app.social.serverUrl.value
        field[0].performTextReplacement("ftp://files.example")
        click("Зберегти")
        compose.onNodeWithText("http(s)", substring = true).assertExists()
        // The rejected address leaves serverUrl unchanged and shows a message mentioning http(s).
        assertEquals(before, app.social.serverUrl.value)

        // The trailing slash is added here on purpose, because the saved value is expected to be
        // base without it.
        field[0].performTextReplacement(StandIn.base + "/")
        click("Зберегти")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Сервер збережено")).fetchSemanticsNodes().isNotEmpty() }
        // Reading the "arspace_social" preferences directly checks what is persisted, not just the
        // in-memory flow.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("arspace_social", Context.MODE_PRIVATE)
        assertEquals(StandIn.base, prefs.getString("server_url", null))

        // Feedback goes to the saved address: the stand-in's answer comes back, an empty text is refused there.
        click("Надіслати")
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Напишіть текст відгуку")).fetchSemanticsNodes().isNotEmpty() }
        field[1].performScrollTo().performTextReplacement("Додайте нічний режим")
        click("Надіслати")
        // Text containing «Відгук №» marks feedback that the server accepted.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Відгук №", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
