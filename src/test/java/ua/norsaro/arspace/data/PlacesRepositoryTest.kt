/*
 * Runs PlacesRepository.refreshNearby for Lviv against the server from StandIn.use(). It then
 * checks the merged nearby list, the resulting status, search, article extracts and lookup by id,
 * all on one repository.
 */
package ua.norsaro.arspace.data

import android.app.Application
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlacesRepositoryTest {
    @Test fun refreshNearbyMergesOverpassWikipediaAndTheCatalog() = runBlocking {
        // This call is made for its side effect: it points the public service endpoints at that
        // server before the repository is built.
        StandIn.use()
        val repo = PlacesRepository(RuntimeEnvironment.getApplication(), CoroutineScope(Dispatchers.IO))
        repo.refreshNearby(DemoCity.LVIV.point)
        val ids = repo.nearby.value.map { it.id }
        // Catalog, OSM (the church as a way's center) and the Ukrainian article; the English copy of
        // the chapel within 60 m and the district article are dropped.
        assertTrue(ids.containsAll(listOf("ratusha", "osm:way:3000000102", "osm:node:3000000103", "wiki:uk:41202")))
        assertFalse(ids.any { it == "wiki:en:91202" || it == "wiki:uk:41203" })
        // A successful refresh leaves a status that names the area, with every other field at its
        // default.
        assertEquals(PlacesStatus(areaName = "Львів"), repo.status.value)
        // Search matches case-insensitively: the lowercase query finds "Колізей".
        assertEquals(listOf("Колізей"), repo.search("колізей").map { it.title })
        assertTrue(repo.wikiExtract(repo.get("wiki:uk:41202")!!)!!.startsWith("Каплиця Боїмів"))
        // get returns null for an id that is not among the loaded places.
        assertNull(repo.get("osm:way:3000000105"))
    }
}
