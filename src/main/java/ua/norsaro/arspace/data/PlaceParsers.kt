/*
 * Builds the OpenStreetMap Overpass query and Wikipedia geosearch URL for a point and radius, then
 * turns the JSON responses from those services and from Nominatim into Poi and GeoResult values.
 * Overpass elements pass through isSensitive and classify, and Wikipedia pages pass through the
 * area-word and sensitive-word filters, before a Poi is built. tagline and yearOf shape the short
 * text for both sources. merge then combines curated, Wikipedia and OSM lists, using similar and
 * Geo.distance to spot duplicates. The result is sorted by distance and capped per category.
 */
package ua.norsaro.arspace.data

import org.json.JSONArray
import org.json.JSONObject
import ua.norsaro.arspace.ar.HistoricModels

/**
 * Converters from raw source JSON into [Poi]s, plus merging of the sources.
 */
object PlaceParsers {

    // Wikipedia hits that mention military or strategic infrastructure are dropped
    private val wikiSensitive = Regex(
        "військов|військова частина|military|air base|авіабаз|полігон|" +
            "електростанц|power station|substation|підстанц|нафтобаз",
        RegexOption.IGNORE_CASE,
    )

    // a geosearch hit whose description marks it as an administrative area
    // (district, neighborhood, village), not a viewable place
    private val areaWords = listOf(
        "район", "мікрорайон", "district", "neighborhood", "neighbourhood",
        "borough", "село ", "village", "місто в", "city in", "town in",
        "квартал", "ward of", "suburb", "municipality", "administrative",
    )

    /**
     * Result of classify: category, Ukrainian display label (also used as Poi.kind) and the bonus
     * copied into Poi.bonus; a null Kind makes parseOverpass skip the element.
     */
    private data class Kind(val category: PoiCategory, val label: String, val bonus: Int)

    // common name stems that must not count as a match on their own
    private val stop = setOf(
        "націо", "львів", "київс", "міськ", "держа", "акаде", "украї",
        "natio", "saint", "свято", "святи", "centr", "центр",
    )

    /**
     * Sends two result sets. Landmarks and event venues are searched within r and capped at 900
     * elements. Services and info offices use a radius capped at 450 and up to 150 elements, so
     * r=1000 gives rs=450. "out center" gives ways and relations a center point for parseOverpass
     * to read. The military-key exclusion is applied to the first set only; isSensitive still
     * screens every element later.
     */
    fun overpassQuery(c: LatLon, r: Int): String {
        val a = "around:$r,${c.lat},${c.lon}"
        val rs = minOf(r, 450)
        val s = "around:$rs,${c.lat},${c.lon}"
        val safe = """[!"military"]"""
        return """
            [out:json][timeout:25];
            (
              nwr($a)["historic"]["name"]["historic"!~"^(wayside_shrine|bunker|military|battlefield)${'$'}"]$safe;
              nwr($a)["tourism"~"^(attraction|museum|gallery|viewpoint|artwork|zoo|theme_park)${'$'}"]["name"]$safe;
              nwr($a)["amenity"~"^(place_of_worship|theatre|arts_centre|concert_hall|cinema|fountain)${'$'}"]["name"]$safe;
              nwr($a)["leisure"~"^(park|stadium)${'$'}"]["name"]$safe;
              nwr($a)["building"~"^(cathedral|church|palace|castle)${'$'}"]["name"]$safe;
            )->.l;
            .l out center tags 900;
            (
              nwr($s)["amenity"~"^(cafe|restaurant|pharmacy|library)${'$'}"]["name"];
              nwr($s)["tourism"="information"]["information"="office"];
            )->.s;
            .s out center tags 150;
        """.trimIndent()
    }

    /**
     * Radius is clamped to 10..10000, so 20000 becomes 10000 and 5 becomes 10. %7C is the
     * URL-encoded "|" separating lat from lon and the listed props; at most 60 pages, with 480 px
     * thumbnails.
     */
    fun wikiGeoUrl(lang: String, c: LatLon, r: Int): String =
        "https://$lang.wikipedia.org/w/api.php?action=query&format=json&formatversion=2" +
            "&generator=geosearch&ggscoord=${c.lat}%7C${c.lon}" +
            "&ggsradius=${r.coerceIn(10, 10000)}&ggslimit=60" +
            "&prop=coordinates%7Cdescription%7Cpageimages&piprop=thumbnail" +
            "&pithumbsize=480&pilimit=60&colimit=60"

    private const val DOLLAR = "$"

    /**
     * optString yields "" for absent keys, so a missing tag never triggers a match; any one listed
     * tag marks the element sensitive.
     */
    fun isSensitive(t: JSONObject): Boolean {
        val s = t.optString("military")
        return s.isNotBlank() || t.optString("landuse") == "military" ||
            t.optString("landuse") == "industrial" ||
            t.optString("power").isNotBlank() ||
            t.optString("industrial").isNotBlank() ||
            t.optString("historic") in setOf("bunker", "military", "battlefield") ||
            t.optString("building") in setOf("bunker", "military") ||
            t.optString("amenity") == "police" ||
            (t.optString("man_made") == "tower" &&
                t.optString("tower:type") == "communication")
    }

    /**
     * The first matching branch wins, so branch order sets priority: a place_of_worship that also
     * has historic=church gets a religion-based label, not "Історичний храм". Any unlisted
     * non-blank historic value stops at the generic branch, so the later building branches only
     * run when historic is blank.
     */
    private fun classify(t: JSONObject, name: String): Kind? {
        val amenity = t.optString("amenity")
        val tourism = t.optString("tourism")
        val historic = t.optString("historic")
        val leisure = t.optString("leisure")
        val building = t.optString("building")
        val n = name.lowercase()
        return when {
            // For christian places, the label is "Собор" when the building tag or the lowercased
            // name says cathedral, otherwise "Церква"; unknown religions get "Храм".
            amenity == "place_of_worship" -> Kind(
                PoiCategory.LANDMARK, when (t.optString("religion")) {
                    "christian" -> if (building == "cathedral" ||
                        "собор" in n || "cathedral" in n
                    ) "Собор" else "Церква"

                    "jewish" -> "Синагога"; "buddhist" -> "Буддійський храм"; "muslim" -> "Мечеть"
                    "hindu" -> "Індуїстський храм"; else -> "Храм"
                }, 35,
            )

            tourism == "museum" -> Kind(PoiCategory.LANDMARK, "Музей", 35)
            tourism == "gallery" -> Kind(PoiCategory.LANDMARK, "Галерея", 30)
            historic == "castle" -> Kind(PoiCategory.LANDMARK, "Замок", 45)
            historic == "monument" -> Kind(PoiCategory.LANDMARK, "Пам'ятник", 30)
            historic == "memorial" -> Kind(
                PoiCategory.LANDMARK,
                if (t.optString("memorial") == "plaque") "Меморіальна дошка" else "Меморіал", 20,
            )

            historic == "ruins" -> Kind(PoiCategory.LANDMARK, "Руїни", 30)
            historic == "archaeological_site" -> Kind(PoiCategory.LANDMARK, "Археологічна пам'ятка", 35)
            historic == "city_gate" -> Kind(PoiCategory.LANDMARK, "Міська брама", 35)
            historic == "tower" -> Kind(PoiCategory.LANDMARK, "Історична вежа", 35)
            historic == "church" -> Kind(PoiCategory.LANDMARK, "Історичний храм", 35)
            historic == "manor" -> Kind(PoiCategory.LANDMARK, "Садиба", 35)
            historic.isNotBlank() -> Kind(PoiCategory.LANDMARK, "Історична пам'ятка", 30)
            tourism == "attraction" -> Kind(PoiCategory.LANDMARK, "Визначне місце", 30)
            tourism == "viewpoint" -> Kind(PoiCategory.LANDMARK, "Оглядовий майданчик", 25)
            tourism == "artwork" -> Kind(PoiCategory.LANDMARK, "Мистецький об'єкт", 15)
            tourism == "zoo" -> Kind(PoiCategory.LANDMARK, "Зоопарк", 25)
            building == "cathedral" || building == "church" -> Kind(PoiCategory.LANDMARK, "Храм", 35)
            building == "palace" -> Kind(PoiCategory.LANDMARK, "Палац", 40)
            building == "castle" -> Kind(PoiCategory.LANDMARK, "Замок", 45)
            amenity == "fountain" -> Kind(PoiCategory.LANDMARK, "Фонтан", 15)
            leisure == "park" -> Kind(PoiCategory.LANDMARK, "Парк", 15)
            amenity == "theatre" -> Kind(
                PoiCategory.EVENT,
                if ("опер" in n || "opera" in n || "opéra" in n) "Оперний театр" else "Театр", 20,
            )

            amenity == "concert_hall" -> Kind(PoiCategory.EVENT, "Концертна зала", 20)
            amenity == "arts_centre" -> Kind(PoiCategory.EVENT, "Арт-центр", 15)
            amenity == "cinema" -> Kind(PoiCategory.EVENT, "Кінотеатр", 10)
            leisure == "stadium" -> Kind(PoiCategory.EVENT, "Стадіон", 15)
            tourism == "theme_park" -> Kind(PoiCategory.EVENT, "Парк розваг", 20)
            amenity == "cafe" -> Kind(PoiCategory.SERVICE, "Кав'ярня", 5)
            amenity == "restaurant" -> Kind(PoiCategory.SERVICE, "Ресторан", 5)
            amenity == "pharmacy" -> Kind(PoiCategory.SERVICE, "Аптека", 5)
            amenity == "library" -> Kind(PoiCategory.SERVICE, "Бібліотека", 10)
            tourism == "information" -> Kind(PoiCategory.SERVICE, "Туристичний інфоцентр", 10)
            else -> null
        }
    }

    /**
     * Takes the first standalone four-digit group, e.g. "1895-05-12" gives "1895"; returns "" when
     * there is none.
     */
    private fun yearOf(s: String): String =
        Regex("""\b(\d{4})\b""").find(s)?.groupValues?.get(1).orEmpty()

    /**
     * Line one is the kind, plus " · year" when a year exists. Line two is extra flattened to one
     * line; past 70 chars it keeps the first 67 (trailing spaces trimmed) plus an ellipsis. Blank
     * extra yields a single line.
     */
    fun tagline(kind: String, year: String, extra: String): String {
        val first = if (year.isBlank()) kind else "$kind · $year"
        val e = extra.replace('\n', ' ').trim()
        return if (e.isBlank()) first
        else "$first\n${if (e.length > 70) e.take(67).trimEnd() + "…" else e}"
    }

    /**
     * A missing "elements" array gives an empty list. An element is skipped when it has no tags,
     * is sensitive, lacks coordinates, has no usable name or matches no classify branch.
     */
    fun parseOverpass(json: String): List<Poi> {
        val els = JSONObject(json).optJSONArray("elements") ?: return emptyList()
        val out = mutableListOf<Poi>()
        for (i in 0 until els.length()) {
            val e = els.optJSONObject(i) ?: continue
            val t = e.optJSONObject("tags") ?: continue
            if (isSensitive(t)) continue
            val osmType = e.optString("type")
            val osmId = e.optLong("id")
            val lat: Double; val lon: Double
            // Nodes carry lat/lon directly; ways and relations only have the "center" object
            // produced by "out center".
            if (e.has("lat")) {
                lat = e.optDouble("lat"); lon = e.optDouble("lon")
            } else {
                val c = e.optJSONObject("center") ?: continue
                lat = c.optDouble("lat"); lon = c.optDouble("lon")
            }
            // optDouble returns NaN for a missing key, so incomplete coordinates drop the element.
            if (lat.isNaN() || lon.isNaN()) continue
            // Name preference is Ukrainian, then default, then English; unnamed info offices get a
            // generic label so they are not dropped by the blank check.
            val name = t.optString("name:uk").ifBlank { t.optString("name") }
                .ifBlank { t.optString("name:en") }
                .ifBlank { if (t.optString("tourism") == "information") "Туристичний інфоцентр" else "" }
            if (name.isBlank()) continue
            val kind = classify(t, name) ?: continue
            val year = yearOf(t.optString("start_date"))
            val desc = t.optString("description:uk").ifBlank { t.optString("description") }
            val address = listOf(
                t.optString("addr:street"), t.optString("addr:housenumber"),
            ).filter { it.isNotBlank() }.joinToString(", ")
            // Description, opening hours and website become separate paragraphs, joined with blank
            // lines below; event venues always get a pointer to the venue's own schedule.
            val details = buildList {
                if (desc.isNotBlank()) add(desc)
                t.optString("opening_hours").takeIf { it.isNotBlank() }?.let {
                    add("Години роботи: $it")
                }
                t.optString("website").ifBlank { t.optString("contact:website") }
                    .takeIf { it.isNotBlank() }?.let { add("Сайт: $it") }
                if (kind.category == PoiCategory.EVENT) {
                    add("Афішу та розклад дивіться на сайті закладу.")
                }
            }
            val wiki = t.optString("wikipedia")
            // The wikipedia tag has the form "lang:Title". With no colon the prefix is "", which
            // fails the 2..3 length check, so wikiLang and wikiTitle both stay null. "uk:Львівська
            // опера" gives "uk" and "Львівська опера".
            val wlang = wiki.substringBefore(':', "").takeIf { it.length in 2..3 }
            // The id joins the element type and number, so a node and a way with the same number
            // stay distinct for merge's distinctBy. The tagline falls back to the address when
            // there is no description. Services get no styleId.
            out += Poi(
                id = "osm:$osmType:$osmId", name = name, category = kind.category,
                lat = lat, lon = lon, yearLabel = year,
                tagline = tagline(kind.label, year, desc.ifBlank { address }),
                description = details.joinToString("\n\n"), address = address,
                architect = t.optString("architect").takeIf { it.isNotBlank() },
                bonus = kind.bonus, kind = kind.label, source = PoiSource.OSM,
                wikiLang = wlang,
                wikiTitle = wiki.takeIf { wlang != null }?.substringAfter(':'),
                styleId = if (kind.category == PoiCategory.SERVICE) null
                else HistoricModels.styleFor("${kind.label} ${t.optString("historic")} " +
                        "${t.optString("amenity")} ${t.optString("building")} ${t.optString("tourism")}"),
                osmUrl = "https://www.openstreetmap.org/$osmType/$osmId",
            )
        }
        return out
    }

    /**
     * Returns the label of the first keyword group found as a substring of the lowercased text, so
     * "собор" beats the later generic "храм". The trailing space in "міст " keeps it from matching
     * "місто".
     */
    fun wikiKind(text: String): String {
        val t = text.lowercase()
        fun has(vararg w: String) = w.any { it in t }
        return when {
            has("собор", "cathedral") -> "Собор"
            has("монастир", "monastery", "abbey") -> "Монастир"
            has("мечеть", "mosque") -> "Мечеть"
            has("синагог", "synagogue") -> "Синагога"
            has("церкв", "church", "костел", "храм", "basilica", "chapel", "каплиц") -> "Храм"
            has("замок", "castle", "фортец", "fortress") -> "Замок"
            has("палац", "palace") -> "Палац"
            has("музей", "museum") -> "Музей"
            has("галере", "gallery") -> "Галерея"
            has("театр", "theatre", "theater", "opera") -> "Театр"
            has("пам'ятник", "памятник", "monument", "statue", "статуя", "memorial", "меморіал") -> "Пам'ятник"
            has("вежа", "tower", "ратуша", "town hall") -> "Вежа"
            has("міст ", "bridge") -> "Міст"
            has("фонтан", "fountain") -> "Фонтан"
            has("парк", "park", "garden", "сад ") -> "Парк"
            has("площа", "square", "plaza", "piazza") -> "Площа"
            has("університет", "university") -> "Університет"
            has("вокзал", "station") -> "Вокзал"
            else -> "Визначне місце"
        }
    }

    /**
     * A response without query.pages gives an empty list. Every page becomes a LANDMARK with bonus
     * 40. The id includes lang, so the same page id from two language editions yields two ids.
     */
    fun parseWiki(json: String, lang: String): List<Poi> {
        val pages = JSONObject(json).optJSONObject("query")?.optJSONArray("pages")
            ?: return emptyList()
        val out = mutableListOf<Poi>()
        for (i in 0 until pages.length()) {
            val p = pages.optJSONObject(i) ?: continue
            // Only the first coordinates entry is used; pages without one are skipped.
            val c = p.optJSONArray("coordinates")?.optJSONObject(0) ?: continue
            val title = p.optString("title")
            if (title.isBlank()) continue
            val desc = p.optString("description")
            val lower = desc.lowercase()
            // Plain substring test on the lowercased description; "село " needs a following space
            // to match.
            if (areaWords.any { it in lower }) continue
            if (wikiSensitive.containsMatchIn("$title $desc")) continue
            out += Poi(
                id = "wiki:$lang:${p.optLong("pageid")}", name = title,
                category = PoiCategory.LANDMARK,
                lat = c.optDouble("lat"), lon = c.optDouble("lon"),
                yearLabel = yearOf(desc),
                tagline = tagline(wikiKind("$title $desc"), yearOf(desc),
                    desc.ifBlank { "Стаття у Вікіпедії" }),
                description = desc, address = "", bonus = 40, kind = wikiKind("$title $desc"),
                source = PoiSource.WIKIPEDIA, wikiLang = lang,
                wikiPageId = p.optLong("pageid"), wikiTitle = title,
                imageUrl = p.optJSONObject("thumbnail")?.optString("source")?.takeIf { it.isNotBlank() },
                styleId = HistoricModels.styleFor("$title $desc"),
            )
        }
        return out
    }

    /**
     * Returns the first page's extract, trimmed, or null when there are no pages or the text is
     * blank.
     */
    fun parseExtract(json: String): String? {
        val p = JSONObject(json).optJSONObject("query")?.optJSONArray("pages")?.optJSONObject(0)
            ?: return null
        return p.optString("extract").trim().ifBlank { null }
    }

    /**
     * Expects a top-level array. lat and lon arrive as strings, and the continue inside the LatLon
     * arguments skips any entry whose coordinate does not parse.
     */
    fun parseNominatim(json: String): List<GeoResult> {
        val arr = JSONArray(json)
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                add(GeoResult(
                    o.optString("display_name"),
                    LatLon(o.optString("lat").toDoubleOrNull() ?: continue,
                        o.optString("lon").toDoubleOrNull() ?: continue),
                ))
            }
        }
    }

    /**
     * Prefers the most local address field present, from city up to country. Without one, or
     * without an address object, it uses the part of display_name before the first comma, or null
     * if that is blank.
     */
    fun parseReverseName(json: String): String? {
        val o = JSONObject(json)
        val addr = o.optJSONObject("address")
        return listOf("city", "town", "village", "municipality", "county", "state", "country")
            .firstNotNullOfOrNull {
                addr?.optString(it)?.takeIf(String::isNotBlank)
            }
            ?: o.optString("display_name").substringBefore(',').ifBlank { null }
    }

    // lowercase, replace quotes and punctuation with spaces, collapse whitespace
    private fun norm(s: String) = s.lowercase()
        .replace(Regex("[«»\"'’ʼ`.,()\\-–—]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * Keeps the first five letters of each word of five or more letters, minus the stop stems.
     * "львівський національний театр" gives only {"театр"}, since "львів" and "націо" are stopped.
     */
    private fun stems(s: String) = s.split(' ')
        .filter { it.length >= 5 }.map { it.take(5) }
        .filter { it !in stop }.toSet()

    // names match when equal, one contains the other, or they share a word stem
    fun similar(a: String, b: String): Boolean {
        // "Оперний театр" vs "Театр опери та балету": there is no containment, but both yield the
        // stem "театр", so the result is true. A name that normalizes to empty never matches.
        val x = norm(a); val y = norm(b)
        if (x.isEmpty() || y.isEmpty()) return false
        return x == y || x.contains(y) || y.contains(x) || stems(x).intersect(stems(y)).isNotEmpty()
    }

    // Curated entries come first. A wiki place near (<100 m) a similarly named one
    // is skipped. An OSM landmark matching a nearby (<120 m) landmark enriches it
    // when that one came from Wikipedia and is dropped otherwise; the rest is
    // appended. The result is deduplicated by id, sorted by distance and capped
    // per category.
    fun merge(center: LatLon, curated: List<Poi>, wiki: List<Poi>, osm: List<Poi>): List<Poi> {
        // Curated entries are never replaced or removed by matching; only the later id dedup and
        // the caps can drop them.
        val out = curated.toMutableList()
        for (w in wiki) {
            // The check runs against out, which already holds earlier wiki entries, so a second
            // similar wiki page within 100 m is skipped too.
            if (out.none { Geo.distance(it.latLon, w.latLon) < 100 && similar(it.name, w.name) })
                out += w
        }
        for (o in osm) {
            if (o.category == PoiCategory.LANDMARK) {
                // Only the first matching landmark is considered; it may be curated, from
                // Wikipedia, or an earlier OSM entry.
                val i = out.indexOfFirst {
                    it.category == PoiCategory.LANDMARK &&
                        Geo.distance(it.latLon, o.latLon) < 120 && similar(it.name, o.name)
                }
                if (i >= 0) {
                    val e = out[i]
                    // Wikipedia values win where present and blanks are filled from OSM. kind and
                    // osmUrl always come from OSM, and bonus takes the larger of the two.
                    if (e.source == PoiSource.WIKIPEDIA) out[i] = e.copy(
                        yearLabel = e.yearLabel.ifBlank { o.yearLabel },
                        tagline = tagline(o.kind, e.yearLabel.ifBlank { o.yearLabel },
                            e.description.ifBlank { o.address }),
                        address = e.address.ifBlank { o.address },
                        architect = e.architect ?: o.architect,
                        bonus = maxOf(e.bonus, o.bonus), kind = o.kind,
                        styleId = e.styleId ?: o.styleId, osmUrl = o.osmUrl)
                    // Skips appending whether the match was enriched or not, so an OSM landmark
                    // near a similar curated or OSM landmark is dropped.
                    continue
                }
            }
            // Events, services and unmatched landmarks are appended without any duplicate check
            // beyond the id dedup below.
            out += o
        }
        // Per-category limits; a category missing from this map gets 50.
        val caps = mapOf(PoiCategory.LANDMARK to 160, PoiCategory.EVENT to 50, PoiCategory.SERVICE to 80)
        val seen = mutableMapOf<PoiCategory, Int>()
        // distinctBy keeps the first occurrence, so earlier lists win on equal ids. The filter's
        // counter is updated in list order after sorting by distance, so the nearest entries fill
        // each cap: of 200 landmarks, the nearest 160 remain.
        return out.distinctBy { it.id }.sortedBy { Geo.distance(center, it.latLon) }
            .filter {
                val count = seen.getOrDefault(it.category, 0)
                if (count < (caps[it.category] ?: 50)) {
                    seen[it.category] = count + 1
                    true
                } else {
                    false
                }
            }
    }
}
