@file:JvmName("PoiDetailScreenKt")

package ua.norsaro.arspace.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.data.LatLon
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Mood
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.Profile
import ua.norsaro.arspace.data.UserMark
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Reading .value, even through these helpers, is a snapshot read, so a composable that calls them
 * recomposes when the state changes.
 */
private fun positionOf(position: State<LatLon>): LatLon {
    return position.value
}

private fun discoveredOf(discovered: State<Set<String>>): Set<String> {
    return discovered.value
}

private fun moodsOf(moods: State<List<Mood>>): List<Mood> {
    return moods.value
}

private fun showMoodOf(showMood: MutableState<Boolean>): Boolean {
    return showMood.value
}

private fun setShowMood(showMood: MutableState<Boolean>, value: Boolean) {
    showMood.value = value
}

private fun hasAccountOf(hasAccount: State<Boolean>): Boolean {
    return hasAccount.value
}

private fun profileOf(profile: State<Profile>): Profile {
    return profile.value
}

private fun infoOf(info: MutableState<String>): String {
    return info.value
}

internal fun setInfo(info: MutableState<String>, value: String) {
    info.value = value
}

private fun openMarkOf(openMark: MutableState<UserMark?>): UserMark? {
    return openMark.value
}

private fun setOpenMark(openMark: MutableState<UserMark?>, mark: UserMark?) {
    openMark.value = mark
}

internal fun reloadOf(reload: MutableIntState): Int {
    return reload.intValue
}

internal fun setReload(reload: MutableIntState, value: Int) {
    reload.intValue = value
}

private fun serverMarksOf(serverMarks: State<List<UserMark>>): List<UserMark> {
    return serverMarks.value
}

private fun imageOf(image: State<Bitmap?>): Bitmap? {
    return image.value
}

private fun extractOf(extract: State<String?>): String? {
    return extract.value
}

private fun openUrl(context: Context, url: String) {
    try {
        // Only ActivityNotFoundException is caught; any other exception from startActivity reaches
        // the caller.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: ActivityNotFoundException) {
        // Немає застосунку для відкриття посилання — мовчки ігноруємо.
    }
}

internal fun openUrlOnClick(url: String, context: Context) {
    openUrl(context, url)
}

internal fun placeHologram(onOpenAr: (ArIntent) -> Unit, poi: Poi) {
    onOpenAr(ArIntent.PlaceHologramFor(poi.id))
}

private fun selectMark(mark: UserMark, openMark: MutableState<UserMark?>) {
    openMark.value = mark
}

internal fun saveMood(
    app: AppState,
    poi: Poi,
    scope: CoroutineScope,
    hasAccount: Boolean,
    e: String,
    t: String,
    share: MarkVisibility?,
    onDone: (String) -> Unit,
) {
    // The mood is saved locally before any upload, and whatever the visibility, so a failed upload
    // never loses it.
    app.repo.addMood(poi.id, e, t)
    // This message is reported at once (the caller closes the picker with it), even when sharing
    // later fails; the sharing result then replaces it.
    onDone(
        if (hasAccount)
            "Настрій збережено"
        else
            "Настрій збережено на телефоні. Створіть профіль у «Друзях», щоб ділитися мітками."
    )
    // Надсилаємо на сервер лише тоді, коли обрано видимість.
    if (share != null) ShareMarkWithBonus(scope, app, poi, t, e, share, onDone)
}

/** Напівпрозорий заокруглений ярлик із білим текстом. */
@Composable
internal fun Chip(text: String) {
    // RoundedCornerShape(50) is 50 percent of the shorter side, so the ends stay fully round at
    // any text height.
    Text(
        text,
        color = Color.White,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.2f))
            .padding(horizontal = 12.dp, vertical = 5.dp),
    )
}

@Composable
internal fun InfoRow(icon: ImageVector, text: String) {
    Row(
        Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative; screen readers announce only
        // the text beside it.
        Icon(icon, null, tint = Palette.blue, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Palette.ink, fontSize = 14.sp)
    }
}
