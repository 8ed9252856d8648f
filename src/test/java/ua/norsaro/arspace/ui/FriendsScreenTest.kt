/*
 * Exercises the friends screen against the server whose address StandIn.use() returns. One test
 * registers through the form and accepts a request sent from a second account made with ServerApi.
 * Another changes an own mark's visibility, and two start the whole MainActivity to check the way
 * back to Home. open() builds a bare activity with its own AppState whose social client is pointed
 * at that server before composing. The Home tests configure ArSpaceApp instead, so MainActivity
 * finds appState on the application. waitFor polls the semantics tree because server replies
 * arrive asynchronously.
 */
package ua.norsaro.arspace.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArSpaceApp
import ua.norsaro.arspace.MainActivity
import ua.norsaro.arspace.appState
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.ServerApi
import ua.norsaro.arspace.data.StandIn
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FriendsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun open(): AppState {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val app = AppState(activity.applicationContext)
        // The server URL is set before setContent, so the first composition already talks to that
        // server.
        app.social.setServerUrl(StandIn.use())
        activity.setContent {
            ArSpaceTheme { FriendsScreen(app, {}, {}, {}, {}, {}, {}, {}, {}, {}) }
        }
        return app
    }

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun registerThenAFriendCodeRequestIsAccepted() {
        val app = open()
        // Both the name field and the friend-code field take text, and matching on «Ім'я» picks
        // the name field.
        compose.onNode(hasSetTextAction() and hasText("Ім'я")).performTextInput("Оля")
        compose.onNodeWithText("Створити профіль").performScrollTo().performClick()
        // The friend-code line appears only once registration has answered, so the following steps
        // run with a profile.
        waitFor("Код друга:")
        // A code the server does not know: its own message is shown.
        compose.onNode(hasSetTextAction() and hasText("Код друга")).performScrollTo().performTextInput("ZZZZZZ")
        compose.onNodeWithText("Додати").performScrollTo().performClick()
        waitFor("не знайдено")

        // The profile is non-null here because «Код друга:» was shown, and its friendCode is what
        // the second account sends its request to.
        val code = app.social.profile.value!!.friendCode
        var token: String? = null
        // This is a second client on the same server. The token lambda reads the local var, so
        // every request made after register carries the token it got back.
        val other = ServerApi({ StandIn.base }, { token })
        runBlocking {
            token = other.post("/api/auth/register", JSONObject().put("name", "Петро").put("emoji", "🦉")).getString("token")
            other.post("/api/friends", JSONObject().put("code", code))
            // refreshFriends pulls the pending request into app.social, giving the screen a
            // request to accept.
            app.social.refreshFriends()
        }
        compose.onNodeWithText("Прийняти").performScrollTo().performClick()
        waitFor("Тепер ви друзі з Петро")
        val friends = runBlocking { other.get("/api/friends").getJSONArray("friends") }
        assertEquals("Оля", friends.getJSONObject(0).getString("name"))
    }

    @Test fun ownMarkShowsInMarksAndItsVisibilityReachesTheServer() {
        val app = open()
        runBlocking {
            // Registering and creating the mark go straight through app.social. The mark starts as
            // FRIENDS, so choosing «Лише я» is a real change.
            app.social.register("Марта", "🌻")
            app.social.createMark("Кав'ярня на розі", "", "☕", 49.84, 24.03, MarkVisibility.FRIENDS)
        }
        compose.onNodeWithText("Мітки").performClick()
        waitFor("Кав'ярня на розі")
        compose.onNodeWithText("Кав'ярня на розі").performScrollTo().performClick()
        compose.onNodeWithText("Лише я", substring = true).performClick()
        compose.onNodeWithText("Зберегти").performClick()
        waitFor("Видимість змінено")
        val mine = runBlocking { app.social.loadMarks("mine") }
        // single() also fails unless the "mine" list holds exactly one mark.
        assertEquals(MarkVisibility.PRIVATE, mine.single().visibility)
    }

    /** The app as it starts, onboarded, with Friends opened from Home's «Увійти». */
    private fun openFriendsFromHome() {
        // appState comes from ArSpaceApp, hence the per-test Config. Onboarding is marked done
        // before the activity is built so it starts on Home, where «Увійти» is.
        RuntimeEnvironment.getApplication().appState.repo.setOnboarded()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Увійти").performClick()
    }

    @Test @Config(application = ArSpaceApp::class)
    fun homeTabLeadsHome() {
        openFriendsFromHome()
        compose.onNodeWithText("Головна").performClick()
        // «Місця поруч» serves as the sign that Home is showing.
        compose.onNodeWithText("Місця поруч").assertExists()
    }

    @Test @Config(application = ArSpaceApp::class)
    fun backArrowReturnsHome() {
        openFriendsFromHome()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Місця поруч").assertExists()
    }
}
