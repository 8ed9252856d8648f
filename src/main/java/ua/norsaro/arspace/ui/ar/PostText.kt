/*
 * Builds a post's display text (title, subtitle, icon, kind) and its render-ready PostSpec from a
 * BoardPost. Each function picks a branch from the post's type flags, checks windows first and
 * falls back to a drawing when no flag matches. postSpec reuses postTitle and postSubtitle, and
 * window geometry is parsed afresh on each call.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.ArDrawing
import ua.norsaro.arspace.ar.CloudData
import ua.norsaro.arspace.ar.DrawMath
import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.ar.PlaceTitles
import ua.norsaro.arspace.ar.PostSpec
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.BoardPost

/** Назва поста: підпис, а якщо він порожній — назва за типом поста. */
internal fun postTitle(p: BoardPost): String {
    // The caption is used whenever it has non-whitespace text; otherwise the title is derived from
    // the post type.
    return p.caption.ifBlank {
        if (p.isWindow) {
            "🪟 " + (WindowSpec.fromGeometry(p.geometry)?.let { PlaceTitles.window(it) } ?: "Вікно")
        } else if (p.isCloud) "🗿 3D-модель" else if (p.isModel) (p.modelId?.let { ObjectLibrary.get(it)?.let { "${it.emoji} ${it.title}" } } ?: "3D-об'єкт") else "🎨 Малюнок"
    }
}

/** Автор · подобайки · коменти. */
internal fun postSubtitle(p: BoardPost): String =
    "${p.authorEmoji} ${p.authorName} · ♥ ${p.likes} · 💬 ${p.comments}"

/** Емодзі-іконка поста. */
internal fun postIcon(p: BoardPost): String {
    val w = if (p.isWindow) WindowSpec.fromGeometry(p.geometry) else null
    val m = w?.media
    // Media wins over a photo: a window with both reports its media, and any non-audio media
    // counts as video.
    return when {
        m != null && m.isAudio -> "🎵"
        m != null -> "🎬"
        w?.hasPhoto == true -> "📷"
        p.isWindow -> "💬"
        // Falls back to the cube when modelId is null or the library has no item for it.
        p.isModel -> p.modelId?.let { ObjectLibrary.get(it)?.emoji } ?: "🧊"
        p.isCloud -> "🗿"
        else -> "🎨"
    }
}

/** Короткий «тип поста». */
internal fun postKind(p: BoardPost): String {
    val w = if (p.isWindow) WindowSpec.fromGeometry(p.geometry) else null
    val m = w?.media
    return when {
        m != null && m.isAudio -> "Музика"
        m != null -> "Відео"
        w?.hasPhoto == true -> "Фото"
        p.isWindow -> "Вікно з написом"
        p.isModel -> (p.modelId?.let { ObjectLibrary.get(it)?.let { m -> "3D-об'єкт · ${m.title}" } } ?: "3D-об'єкт")
        p.isCloud -> "3D-модель"
        else -> "Малюнок"
    }
}

/** Готова для рендеру 3D-рамка поста (або null, якщо геометрію не розібрано / модель не знайдено). */
internal fun postSpec(p: BoardPost): PostSpec? {
    // A missing scale defaults to 1.0 and is clamped to 0.02..30, so 50 becomes 30 and 0 becomes
    // 0.02.
    val scale = p.geometry.optDouble("scale", 1.0).toFloat().coerceIn(0.02f, 30f)
    val yaw = p.geometry.optDouble("yaw", 0.0).toFloat()
    val title = postTitle(p)
    val sub = postSubtitle(p)
    // The computed scale and yaw are passed only in the cloud and model branches.
    return if (p.isWindow) {
        val w = WindowSpec.fromGeometry(p.geometry) ?: return null
        PostSpec(
            p.id, title, sub, p.lat, p.lon, p.elev, null, null,
            mine = p.mine, window = w, approx = p.approx, manual = p.manual, accM = p.geoAcc
        )
    } else if (p.isCloud) {
        val c = CloudData.fromGeometry(p.geometry) ?: return null
        PostSpec(
            p.id, title, sub, p.lat, p.lon, p.elev, null, null, scale, yaw,
            mine = p.mine, cloud = c, approx = p.approx, manual = p.manual, accM = p.geoAcc
        )
    } else if (p.isModel) {
        // The model branch needs all three lookups to succeed; the library item supplies lineColor
        // and anim, and the model supplies the mesh.
        val id = p.modelId ?: return null
        val item = ObjectLibrary.get(id) ?: return null
        val model = ObjectLibrary.model(id) ?: return null
        PostSpec(
            p.id, title, sub, p.lat, p.lon, p.elev, null, model, scale, yaw,
            item.lineColor, p.mine, id, item.anim,
            approx = p.approx, manual = p.manual, accM = p.geoAcc
        )
    } else {
        // This is the fallback for every post that is not a window, cloud or model, and its
        // strokes are converted by DrawMath.toSets.
        val d = ArDrawing.fromGeometry(p.geometry) ?: return null
        PostSpec(
            p.id, title, sub, p.lat, p.lon, p.elev, DrawMath.toSets(d.strokes), null,
            mine = p.mine, drawing = d, approx = p.approx, manual = p.manual, accM = p.geoAcc
        )
    }
}
