package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.PostSpec
import ua.norsaro.arspace.data.BoardPost

/** Converts the shown posts to [PostSpec]s, skipping any post whose conversion throws. */
internal fun boardPostSpecs(shown: List<BoardPost>): List<PostSpec> =
    shown.mapNotNull { p ->
        runCatching { postSpec(p) }
            .getOrNull()
    }
