/*
 * Checks AppRepository's bonus rules and its manual position against a Robolectric application
 * context. Every new AppRepository(ctx) reads what earlier instances stored, so building a second
 * one plays the role of an app restart. Both tests share that storage, which is why each asserts
 * persisted values through a fresh instance.
 */
package ua.norsaro.arspace.data

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppRepositoryTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * The landmarks differ only by n, which makes each one a separate discovery at the same point.
     */
    private fun landmark(n: Int) = Poi("lm$n", "Пам'ятка $n", PoiCategory.LANDMARK, 49.84, 24.03, "", "", "", "")

    @Test fun discoveriesPayOnceAndCollectionsPayAtThreeAndFive() {
        val repo = AppRepository(ctx)
        // Each discovery pays 40 points, with a collection event added on the third (30) and the
        // fifth (100). That gives sizes 1,1,2,1,2 and a total of 5×40+30+100 = 330.
        val events = (1..5).map { repo.discover(landmark(it)) }
        assertEquals(listOf(1, 1, 2, 1, 2), events.map { it.size })
        assertEquals(listOf(30, 100), listOf(events[2][1].amount, events[4][1].amount))
        assertTrue(events[4][1].isCollection)
        assertEquals(5 * 40 + 30 + 100, repo.bonuses.value)
        // Rediscovering landmark 3 yields no events, so each place pays only once.
        assertEquals(emptyList<BonusEvent>(), repo.discover(landmark(3)))
        // Awards survive a restart, so a first-time bonus never pays twice.
        assertEquals(20, repo.onRecognition()!!.amount)
        // After the recognition bonus, a new instance sees 350 points (330 + 20) and refuses a
        // second recognition award.
        val again = AppRepository(ctx)
        assertNull(again.onRecognition())
        assertEquals(5 * 40 + 30 + 100 + 20, again.bonuses.value)
        assertEquals(5, again.landmarksDiscovered)
        // resetProgress clears the recorded awards, so the first-recognition bonus pays again.
        again.resetProgress()
        assertEquals(20, again.onRecognition()!!.amount)
    }

    @Test fun manualPositionExpiresAfterThreeHours() {
        val repo = AppRepository(ctx)
        repo.setManualHere(LatLon(49.84, 24.03))
        val setAt = repo.manualHere.value!!.setAtMs
        // Two hours after it was set, the point is still inside its TTL. It survives both in the
        // live repository and in a freshly loaded one.
        repo.expireManualHere(setAt + 2 * 3600_000L)
        assertNotNull(repo.manualHere.value)
        assertEquals(LatLon(49.84, 24.03), AppRepository(ctx).manualHere.value!!.point)
        // One millisecond past TTL_MS the point is cleared, both in memory and in what a new
        // instance loads.
        repo.expireManualHere(setAt + ManualHere.TTL_MS + 1)
        assertNull(repo.manualHere.value)
        assertNull(AppRepository(ctx).manualHere.value)
        // A stale point left in storage is dropped when the app starts.
        ctx.getSharedPreferences("arspace", Context.MODE_PRIVATE).edit()
            .putString("manual_here", ManualHere(49.84, 24.03, setAt - ManualHere.TTL_MS - 1).encode()).commit()
        // A value written straight into the "arspace" prefs, with a set time older than TTL_MS, is
        // discarded when the repository loads.
        assertNull(AppRepository(ctx).manualHere.value)
    }
}
