/*
 * Runs RadarMode with AR unsupported for a fresh account standing at the LVIV demo point. lviv
 * builds the AppState, points it at the StandIn server and publishes a public window post there.
 * show composes the radar on a new activity, and waitFor polls the semantics tree for up to 15 s
 * for any node containing the text. The tests check that the radar lists a catalog place and that
 * post, and that a like reaches the server. They also check that a window made in the radar is
 * published and that a refused report keeps the post open with the server's message.
 */
package ua.norsaro.arspace.ui.ar

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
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
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.StandIn
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w420dp-h2400dp")
class RadarModeTest {
    @get:Rule val compose = createEmptyComposeRule()

    // A fresh account standing in Lviv's demo point, with a window of its own posted there.
    private fun lviv(caption: String): Pair<AppState, BoardPost> {
        // StandIn.use() is called before AppState is built; the social client then takes
        // StandIn.base as its server.
        StandIn.use()
        val app = AppState(RuntimeEnvironment.getApplication())
        // Logging out first makes the later steps act as a fresh account.
        app.social.logout()
        app.social.setServerUrl(StandIn.base)
        app.repo.setDemoCity(DemoCity.LVIV)
        val at = DemoCity.LVIV.point
        val post = runBlocking {
            app.board.publish("Олена", caption, MarkVisibility.PUBLIC, at.lat, at.lon, 0.5f, "window", WindowSpec(text = caption).toGeometry())
        }.post
        // Runs work the publish posted to the main looper before any screen is shown.
        shadowOf(Looper.getMainLooper()).idle()
        return app to post
    }

    private fun show(app: AppState) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            ArSpaceTheme { RadarMode(app, arUnsupported = true, onMap = {}, onFriends = {}, onOpenPoi = {}, onTryAr = null) }
        }
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun radarListsTheCatalogPlacesAndAPostNearIt_andALikeTogglesOnTheServer() {
        // The nanoTime suffix makes the caption unique, so waitFor cannot match a post left by an
        // earlier run.
        val caption = "Кава біля Ратуші " + System.nanoTime()
        val (app, post) = lviv(caption)
        show(app)
        waitFor("Львівська Ратуша")
        waitFor(caption)
        compose.onNodeWithText(caption).performClick()
        // The first node with text "0" is taken as the like chip.
        compose.onAllNodes(hasText("0"))[0].performClick() // the like chip, before the comments one
        // Polls the server copy until it is liked with exactly one like.
        compose.waitUntil(15_000) { runBlocking { app.board.get(post.id) }.let { it.liked && it.likes == 1 } }
    }

    @Test fun aWindowMadeInRadarIsPublished() {
        val (app, _) = lviv("Сусід " + System.nanoTime())
        show(app)
        val title = "Вікно з радара " + System.nanoTime()
        compose.onNodeWithText("Фото · відео · музика").performClick()
        compose.onNodeWithText("Заголовок").performTextInput(title)
        compose.onNodeWithText("Поставити").performClick()
        compose.onNodeWithText("Опублікувати").performClick()
        compose.waitUntil(15_000) {
            // Only a non-local post counts, so a draft the server never accepted does not pass.
            runBlocking { app.board.mine() }.any { !it.local && WindowSpec.fromGeometry(it.geometry)?.title == title }
        }
        // The published window is listed among the posts nearby.
        waitFor(title)
    }

    @Test fun aReportTheServerRefusesLeavesThePostOpenWithItsMessage() {
        val caption = "Чужий допис " + System.nanoTime()
        val (app, post) = lviv(caption)
        // Another account reports it once; its second report is refused.
        app.social.logout()
        runBlocking { app.board.report(post.id, "Спам", "Тарас") }
        show(app)
        waitFor(caption)
        compose.onNodeWithText(caption).performClick()
        compose.onNodeWithText("Скарга").performClick()
        // The report sent through the screen is the second one, and the server's refusal message
        // must be shown.
        waitFor("Ви вже надіслали скаргу на цей запис")
        // The button with this text still exists, so the post view was not closed by the refusal.
        compose.onNodeWithText("Вести").assertExists()
    }
}
