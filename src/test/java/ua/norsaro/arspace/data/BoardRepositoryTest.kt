package ua.norsaro.arspace.data

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoardRepositoryTest {
    @Test fun offlinePostWaitsOnThePhoneAndSyncSendsIt() = runBlocking {
        val ctx: Application = RuntimeEnvironment.getApplication()
        val social = SocialRepository(ctx, CoroutineScope(Dispatchers.IO), AppRepository(ctx))
        social.setServerUrl("http://127.0.0.1:1") // nothing listens there
        val board = BoardRepository(ctx, social)
        val geometry = JSONObject().put("strokes", org.json.JSONArray())
        val r = board.publish("Оля", "Привіт", MarkVisibility.PUBLIC, 49.84, 24.03, 0f, "drawing", geometry)
        assertTrue(r.savedLocally && r.post.id.startsWith("local:") && r.post.local)
        val phone = board.saveOnPhone("Оля", "Лише тут", 49.84, 24.03, 0f, "drawing", geometry)
        // Still offline: nothing leaves the queue, and the queue outlives a restart.
        assertEquals(0, board.syncPending())
        val restarted = BoardRepository(ctx, social)
        assertEquals(setOf(r.post.id, phone.id), restarted.localPosts.value.map { it.id }.toSet())

        social.setServerUrl(StandIn.base)
        assertEquals(1, restarted.syncPending())
        assertEquals(listOf(phone.id), restarted.localPosts.value.map { it.id })
        val mine = restarted.feed("new", mine = true)
        assertTrue(mine.any { !it.local && it.caption == "Привіт" && it.mine })
    }
}
