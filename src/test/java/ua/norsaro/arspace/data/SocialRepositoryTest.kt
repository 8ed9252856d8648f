/*
 * Plays several devices against the server from StandIn.use(): signing in with a key, rotating
 * that key, and who can see a mark on a place. Each device() builds a SocialRepository over the
 * same application context, logs out whatever the previous instance left, and points it at that
 * server. Each device therefore replaces the previous one's stored account, while earlier objects
 * keep their own in-memory profile and key.
 */
package ua.norsaro.arspace.data

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SocialRepositoryTest {
    // Instances share the app's prefs, so each later "device" logs out before it signs in.
    private fun device() = RuntimeEnvironment.getApplication().let {
        SocialRepository(it, CoroutineScope(Dispatchers.IO), AppRepository(it)).apply { logout(); setServerUrl(StandIn.use()) }
    }

    @Test fun theKeySignsInOnAnotherDeviceUntilItIsRotated() = runBlocking {
        // Registering gives the phone an access key. The tablet signs in with that key and gets
        // the same profile id.
        val phone = device().apply { register("Олена", "🎨") }
        val tablet = device()
        tablet.login(phone.accessKey!!)
        assertEquals(phone.profile.value!!.id, tablet.profile.value!!.id)
        // A wrong key is refused with the app's own text and keeps the signed-in account.
        val wrong = runCatching { tablet.login("not-a-key") }.exceptionOrNull() as ApiException
        assertEquals(401, wrong.status)
        assertEquals("Ключ не підійшов. Скопіюйте його повністю.", wrong.message)
        // The failed login left the tablet's key unchanged.
        assertEquals(phone.accessKey, tablet.accessKey)
        // After rotation the old key is refused, which signs the tablet out.
        phone.rotateKey()
        // Refreshing with the old key fails, and that failure clears hasAccount.
        assertTrue(runCatching { tablet.refresh() }.isFailure)
        assertFalse(tablet.hasAccount.value)
    }

    @Test fun theFirstMarkOnAPlaceIsThePioneersAndAFriendsMarkShowsOnlyToFriends() = runBlocking {
        val poi = PoiCatalog.get("kornyakt")!!
        val a = device().apply { register("Олена", "🎨") }
        // Both marks are on the same catalog place: a's FRIENDS mark comes first and b's PRIVATE
        // mark second.
        val first = a.createMark(poi.name, "", "😍", poi.lat, poi.lon, MarkVisibility.FRIENDS, poi)
        val b = device().apply { register("Петро", "🧭") }
        val second = b.createMark(poi.name, "", "😍", poi.lat, poi.lon, MarkVisibility.PRIVATE, poi)
        // Only the first mark on a place is flagged pioneer.
        assertEquals(true to false, first.pioneer to second.pioneer)
        // Before the two are friends, b sees only its own mark; a's friends-only mark is hidden.
        assertEquals(listOf(second.mark.id), b.marksForPoi(poi.id).map { it.id })
        // Friendship takes two steps: b adds a by friend code, then a accepts b by profile id.
        b.addFriend(a.profile.value!!.friendCode)
        a.acceptFriend(b.profile.value!!.id)
        // After acceptance b also sees a's FRIENDS mark, while a still does not see b's PRIVATE
        // one.
        assertEquals(setOf(first.mark.id, second.mark.id), b.marksForPoi(poi.id).map { it.id }.toSet())
        assertEquals(listOf(first.mark.id), a.marksForPoi(poi.id).map { it.id })
    }
}
