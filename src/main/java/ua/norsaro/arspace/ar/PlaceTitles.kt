package ua.norsaro.arspace.ar

object PlaceTitles {
    /** Human label for a window object. */
    fun window(s: WindowSpec): String = s.title.ifBlank {
        // no title set → fallback = first 30 chars of text, else media label, else generic
        s.text.take(30).ifBlank { s.media?.label ?: if (s.hasPhoto) "Фото" else "Вікно" }
    }
}
