/*
 * Checks BoardRepository's offline path. With SocialRepository pointed at a port where nothing
 * listens, a post goes into localPosts instead of being lost. Once the URL points at the server
 * from StandIn.use(), syncPending sends the queued post. Each test builds its own SocialRepository
 * and board over the same application context and sets the server URL before the call it checks.
 */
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
    @Test fun aPostMadeOfflineIsKeptOnThePhoneAndSentWhenTheServerAnswers() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        // The IO scope gives SocialRepository somewhere to run its background work, while the test
        // itself blocks in runBlocking.
        val social = SocialRepository(ctx, CoroutineScope(Dispatchers.IO), AppRepository(ctx))
        social.setServerUrl("http://127.0.0.1:1") // nothing listens there: offline
        val board = BoardRepository(ctx, social)
        val at = DemoCity.PARIS.point
        // The nanosecond suffix makes the caption unique, so the caption check cannot match a post
        // left behind by an earlier run.
        val caption = "Хмарка " + System.nanoTime()
        val saved = board.publish("Олена", caption, MarkVisibility.PUBLIC, at.lat, at.lon, 1.5f, "cloud", JSONObject())
        // The server was unreachable, so the result is flagged savedLocally and this post is the
        // only one in the local queue.
        assertTrue(saved.savedLocally)
        assertEquals(listOf(saved.post.id), board.localPosts.value.map { it.id })

        // Switching the URL is all it takes. syncPending returns the number of posts sent, here 1,
        // and leaves localPosts empty.
        social.setServerUrl(StandIn.use())
        assertEquals(1, board.syncPending())
        assertTrue(board.localPosts.value.isEmpty())
        val sent = board.mine().single()
        assertEquals(caption to "Олена", sent.caption to sent.authorName)
        // The sent post is found near the point where it was published.
        assertTrue(board.nearby(at.lat, at.lon).any { it.id == sent.id })
    }

    @Test fun aPhoneOnlyPostPublishedOfflineIsQueuedInItsPlace() = runBlocking {
        val ctx = RuntimeEnvironment.getApplication()
        val social = SocialRepository(ctx, CoroutineScope(Dispatchers.IO), AppRepository(ctx))
        social.setServerUrl("http://127.0.0.1:1")
        val board = BoardRepository(ctx, social)
        val at = DemoCity.PARIS.point
        // saveOnPhone makes a draft. Publishing it with publishSaved while offline queues it in
        // localPosts, just as publish does.
        val draft = board.saveOnPhone("Олена", "Хмарка", at.lat, at.lon, 1.5f, "cloud", JSONObject())
        val queued = board.publishSaved(draft.id, "Олена", "Хмарка", MarkVisibility.PUBLIC)
        assertTrue(queued.savedLocally)
        assertEquals(listOf(queued.post.id), board.localPosts.value.map { it.id })
    }
}
