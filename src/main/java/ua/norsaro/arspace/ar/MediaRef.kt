package ua.norsaro.arspace.ar

/**
 * Аудіо/відео медіа об'єкта. [type] — "youtube", "vimeo", "soundcloud", "spotify", "audio" або "video".
 * [id] — ідентифікатор у сервісі (якщо вдалося визначити); [url] — посилання, як його ввели.
 */
data class MediaRef(val type: String, val id: String?, val url: String) {
    /** Аудіо-джерело. */
    val isAudio get() = type == "audio" || type == "soundcloud" || type == "spotify"
    /** Вбудовуваний програвач сервісу. */
    val isEmbed get() = type == "youtube" || type == "vimeo" || type == "soundcloud" || type == "spotify"

    /** Прев'ю для YouTube (hqdefault); для інших — null. */
    val thumbnail: String? get() = when (type) { "youtube" -> id?.let { "https://i.ytimg.com/vi/$it/hqdefault.jpg" }; else -> null }

    val label get() = when (type) {
        "youtube" -> "YouTube"; "vimeo" -> "Vimeo"; "soundcloud" -> "SoundCloud"
        "spotify" -> "Spotify"; "audio" -> "Музика"; else -> "Відео"
    }

    companion object {
        /**
         * Captures the 11-character video id after youtu.be/, v=, shorts/, embed/ or live/.
         */
        private val YT = Regex("(?:youtu\\.be/|[?&]v=|shorts/|embed/|live/)([A-Za-z0-9_-]{11})")

        /** Визначає тип/ідентифікатор за посиланням; null — якщо посилання не підтримане. */
        fun guess(raw: String): MediaRef? {
            val u = raw.trim()
            // Only https links are accepted, so http or blank input gives null.
            if (!u.startsWith("https://")) return null
            val lower = u.lowercase()
            // The regex runs on the original case because ids are case-sensitive, while host
            // checks use lower.
            YT.find(u)?.takeIf { lower.contains("youtu") }?.let { return MediaRef("youtube", it.groupValues[1], u) }
            if (lower.contains("vimeo.com")) {
                // The first run of 5–12 digits becomes the id, and it is null if there is none.
                val id = Regex("(\\d{5,12})").find(u)?.groupValues?.get(1)
                return MediaRef("vimeo", id, u)
            }
            if (lower.contains("soundcloud.com")) return MediaRef("soundcloud", null, u)
            if (lower.contains("open.spotify.com")) {
                // ідентифікатор зберігається як "<тип>/<id>", напр. track/<id>
                val m = Regex("/(track|album|playlist|episode|show)/([A-Za-z0-9]{10,40})").find(u)
                return MediaRef("spotify", m?.let { "${it.groupValues[1]}/${it.groupValues[2]}" }, u)
            }
            // Dropping the query lets the extension check see the path end, e.g. a.mp3?x=1 counts
            // as audio.
            val path = lower.substringBefore('?')
            if (Regex("\\.(mp3|ogg|oga|m4a|aac|wav|opus|flac)$").containsMatchIn(path)) return MediaRef("audio", null, u)
            if (Regex("\\.(mp4|webm|m4v|mov|m3u8)$").containsMatchIn(path)) return MediaRef("video", null, u)
            return null
        }
    }
}
