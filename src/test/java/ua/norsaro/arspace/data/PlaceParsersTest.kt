/*
 * Feeds fixed Overpass and Wikipedia JSON through PlaceParsers and checks which places survive,
 * which fields they get, and how merge combines the sources. The Overpass sample holds a named
 * church way, a military bunker, a bench and an unnamed information office. The Wikipedia sample
 * holds a church article, a district, an air base and a page without coordinates.
 */
package ua.norsaro.arspace.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaceParsersTest {
    private val overpass = """{"elements":[
      {"type":"way","id":7,"center":{"lat":49.8412,"lon":24.0318},
       "tags":{"amenity":"place_of_worship","religion":"christian","name":"Church","name:uk":"Собор Святого Юра",
               "start_date":"1744","wikipedia":"uk:Собор Святого Юра","addr:street":"пл. Святого Юра","addr:housenumber":"5"}},
      {"type":"node","id":8,"lat":49.84,"lon":24.03,"tags":{"historic":"monument","name":"Бункер","military":"bunker"}},
      {"type":"node","id":9,"lat":49.84,"lon":24.03,"tags":{"amenity":"bench","name":"Лавка"}},
      {"type":"node","id":10,"lat":49.8421,"lon":24.0325,"tags":{"tourism":"information","information":"office"}}
    ]}"""

    private val wiki = """{"query":{"pages":[
      {"pageid":41,"title":"Собор святого Юра","description":"Собор у Львові, збудований 1744 року",
       "coordinates":[{"lat":49.8413,"lon":24.0317}],"thumbnail":{"source":"https://img.example/yura.jpg"}},
      {"pageid":42,"title":"Личаківський район","description":"район Львова","coordinates":[{"lat":49.83,"lon":24.06}]},
      {"pageid":43,"title":"Авіабаза","description":"Military air base","coordinates":[{"lat":49.81,"lon":24.0}]},
      {"pageid":44,"title":"Без координат","description":"Пам'ятник"}
    ]}}"""

    @Test fun overpassKeepsNamedPlacesAndDropsSensitiveOnes() {
        val pois = PlaceParsers.parseOverpass(overpass)
        // Only the church and the information office remain; the bunker tagged military and the
        // bench are dropped. Ids take the form osm:<type>:<id>.
        assertEquals(listOf("osm:way:7", "osm:node:10"), pois.map { it.id })
        val yura = pois[0]
        // The name comes from name:uk rather than name, and the kind "Собор" is derived from the
        // tags.
        assertEquals("Собор Святого Юра" to "Собор", yura.name to yura.kind)
        assertEquals(PoiCategory.LANDMARK, yura.category)
        // A way takes its position from its center object.
        assertEquals(49.8412, yura.lat, 0.0)
        assertEquals("1744", yura.yearLabel)
        assertEquals("uk" to "Собор Святого Юра", yura.wikiLang to yura.wikiTitle)
        // The unnamed office gets a generated name and the SERVICE category.
        assertEquals("Туристичний інфоцентр" to PoiCategory.SERVICE, pois[1].name to pois[1].category)
    }

    @Test fun wikipediaDropsAreasAndMergeEnrichesItFromOsm() {
        val w = PlaceParsers.parseWiki(wiki, "uk")
        // Only the church article survives; the district, the air base and the page without
        // coordinates are dropped. Ids take the form wiki:<lang>:<pageid>, and the page id and
        // thumbnail are carried over.
        assertEquals(listOf("wiki:uk:41"), w.map { it.id })
        assertEquals(41L, w[0].wikiPageId)
        assertEquals("https://img.example/yura.jpg", w[0].imageUrl)
        val osm = PlaceParsers.parseOverpass(overpass)
        // merge receives the Wikipedia places ahead of the OSM ones.
        val merged = PlaceParsers.merge(LatLon(49.8413, 24.0317), emptyList(), w, osm)
        // The OSM church lies within 120 m under a similar name: it enriches the article, not repeats it.
        assertEquals(listOf("wiki:uk:41", "osm:node:10"), merged.map { it.id })
        // The merged article takes its address from the OSM tags (street, then house number) and
        // an OpenStreetMap link built from the way's type and id.
        assertEquals("пл. Святого Юра, 5" to "https://www.openstreetmap.org/way/7", merged[0].address to merged[0].osmUrl)
        // A Nominatim result whose latitude is not a number yields no place and throws nothing.
        assertNull(PlaceParsers.parseNominatim("""[{"display_name":"X","lat":"n/a","lon":"1"}]""").firstOrNull())
    }
}
