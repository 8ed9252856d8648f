/*
 * Publishes a window post to the StandIn server, then composes CommentsSheet for that post and
 * sends a comment through it. The test logs out and sets the server URL itself before publishing.
 * It then checks that the server lists the comment, that the sheet shows it and that onCount
 * reported 1. The tall qualifier gives the sheet room for its field and send button.
 */
package ua.norsaro.arspace.ui.ar

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.StandIn
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w420dp-h2400dp")
class CommentsSheetTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aCommentSentFromTheSheetReachesTheServerAndTheCount() {
        StandIn.use()
        val app = AppState(RuntimeEnvironment.getApplication())
        app.social.logout()
        app.social.setServerUrl(StandIn.base)
        val at = DemoCity.LVIV.point
        // The post from publish's result goes to the sheet, and its id is what comments() is
        // queried with.
        val post = runBlocking {
            app.board.publish("Олена", "Вікно", MarkVisibility.PUBLIC, at.lat, at.lon, 0.5f, "window", WindowSpec(text = "Вікно").toGeometry())
        }.post
        // Idling the main looper runs whatever publish posted there before the sheet is composed.
        shadowOf(Looper.getMainLooper()).idle()
        // A value of -1 means onCount has not been called yet.
        var count = -1
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ArSpaceTheme { CommentsSheet(app, post, onClose = {}, onCount = { count = it }, onReport = {}) }
        }
        // The empty-list text shows that the sheet has loaded the post's comments before typing
        // starts.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Коментарів ще немає")).fetchSemanticsNodes().isNotEmpty() }
        val text = "Гарне місце " + System.nanoTime()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)
        compose.onNodeWithContentDescription("Надіслати").performClick()
        // The comment is checked on the server first and then on screen.
        compose.waitUntil(15_000) { runBlocking { app.board.comments(post.id) }.any { it.text == text } }
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // After one sent comment, the last value passed to onCount is 1.
        assertEquals(1, count)
    }
}
