/*
 * Shared Compose pieces for user map marks: small badges, avatars and pickers, an editor dialog
 * that collects title, note, emoji and visibility, and a dialog that shows one mark's details.
 * MarkEditorDialog keeps its form in remembered state and passes the trimmed values to onSave;
 * createMarkWithBonus then sends them through app.social and may add a pioneer bonus from
 * app.repo. MarkDetailsDialog offers different actions depending on mark.mine: changing
 * visibility, deleting and moving for the user's own marks, and reporting or hiding the author for
 * other people's marks. Its server actions run through act, which launches on the dialog's
 * coroutine scope, reports a result string through onMessage and then always closes the dialog.
 */
package ua.norsaro.arspace.ui.social

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.MarkStatus
import ua.norsaro.arspace.data.MarkVisibility
import ua.norsaro.arspace.data.Poi
import ua.norsaro.arspace.data.UserMark
import ua.norsaro.arspace.ui.theme.Palette

/** Правила розміщення міток. */
const val MARK_RULES =
    "Лише враження про загальнодоступні місця. Заборонено: розташування військових, " +
    "блокпости, робота ППО, місця влучань, об'єкти інфраструктури (ст. 114-2 ККУ). " +
    "Такі мітки блокуються."

val PROFILE_EMOJIS = listOf("🧭","🦉","🚲","🌻","🐝","🦊","🐺","🌿","⭐","🎒","📷","🏛️",
                            "☕","🎨","🌊","🍀")
/**
 * MarkEditorDialog passes this list to EmojiPicker, and both of its starting emojis ("😍" and "📍")
 * are in it, so one option is already highlighted when the dialog opens.
 */
val MARK_EMOJIS = listOf("📍","😍","☕","📸","🌇","🎭","🏛️","🌳","🍰","🎶","💡","❤️")

/**
 * Picks the noun form from the last two digits and puts it after the number, sign included: 21
 * gives a=21, b=1, so "one"; 12 gives a=12, so "many"; 104 gives a=4, b=4, so "few"; 0 and 25 give
 * "many".
 */
fun plural(n: Int, one: String, few: String, many: String): String {
    val a = kotlin.math.abs(n) % 100
    val b = a % 10
    return "$n " + when {
        // This check must come before b == 1, because 11 ends in 1 but takes the "many" form.
        a in 11..19 -> many
        b == 1 -> one
        b in 2..4 -> few
        else -> many
    }
}

@Composable
fun Avatar(emoji: String, size: Dp = 44.dp, background: Color = Palette.blueSoft) {
    // The emoji is sized at half the circle's diameter, so the default 44.dp gives 22.sp.
    Box(
        Modifier.size(size).clip(CircleShape).background(background),
        contentAlignment = Alignment.Center
    ) { Text(emoji, fontSize = (size.value * 0.5f).sp) }
}

@Composable
fun OfficialBadge() {
    // RoundedCornerShape(50) is a percentage, so the label is drawn as a pill whatever its width.
    Text(
        "✓ офіційно",
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Palette.green.copy(alpha = 0.15f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color(0xFF047857), fontSize = 11.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
fun PioneerBadge(n: Int) {
    // Draws nothing for zero or negative counts; MarkDetailsDialog always passes 1.
    if (n <= 0) return
    Text(
        "🏅 $n",
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(Palette.gold.copy(alpha = 0.22f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color(0xFF8A5A00), fontSize = 11.sp, fontWeight = FontWeight.Bold
    )
}

@Composable
fun EmojiPicker(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // The picker is stateless. It highlights any option whose string equals selected, so nothing
    // is highlighted when selected is not in options, and duplicates would both light up. The row
    // scrolls sideways instead of wrapping.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        options.forEach { e ->
            Box(
                modifier = Modifier.size(42.dp).clip(CircleShape)
                    .background(if (e == selected) Palette.blueSoft else Palette.page)
                    .clickable { onSelect(e) },
                contentAlignment = Alignment.Center
            ) { Text(e, fontSize = 22.sp) }
        }
    }
}

/** Кнопки видимості в один ряд; публічну можна вимкнути через publicEnabled. */
@Composable
fun VisibilitySelector(
    value: MarkVisibility,
    publicEnabled: Boolean,
    onChange: (MarkVisibility) -> Unit
) {
    // Each button has weight 1f, so all MarkVisibility entries share the row width equally;
    // maxLines = 1 keeps their heights even.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MarkVisibility.entries.forEach { v ->
            val locked = v == MarkVisibility.PUBLIC && !publicEnabled
            val selected = v == value
            Text(
                text = v.emoji + " " + v.title,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (selected) Palette.blue else Palette.page)
                    .clickable(enabled = !locked) { onChange(v) }
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                color = when {
                    // The selected case comes before locked, so a selected but locked option keeps
                    // white text.
                    selected -> Color.White
                    locked -> Palette.inkSoft.copy(alpha = 0.5f)
                    else -> Palette.ink
                }
            )
        }
    }
}

@Composable
fun RulesNote() {
    // Shown at the bottom of the mark editor so the rules are visible before saving.
    Text(
        "⚠️ $MARK_RULES",
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Palette.gold.copy(alpha = 0.15f)).padding(10.dp),
        color = Palette.ink, fontSize = 11.sp, lineHeight = 15.sp
    )
}

@Composable
fun MarkEditorDialog(
    poi: Poi?,
    publicEnabled: Boolean,
    premoderation: Boolean,
    onDismiss: () -> Unit,
    onSave: (title: String, note: String, emoji: String, visibility: MarkVisibility) -> Unit
) {
    // The remembered values are taken from poi once, on first composition; a later change to poi
    // does not reset the form. When poi is present the title field is hidden, so the title stays
    // poi.name.
    var title by remember { mutableStateOf(poi?.name ?: "") }
    var note by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf(if (poi != null) "😍" else "📍") }
    var visibility by remember { mutableStateOf(MarkVisibility.FRIENDS) }

    // Save is enabled only when the trimmed title has at least 2 characters: " a " trims to "a"
    // and stays disabled. With a poi whose name is shorter than 2 characters, saving is never
    // possible.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (poi != null) "Мітка: ${poi.name}" else "Нова мітка") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                EmojiPicker(MARK_EMOJIS, emoji) { emoji = it }
                Spacer(Modifier.height(10.dp))
                if (poi == null) {
                    // take(60) cuts longer input, including pasted text, to 60 characters instead
                    // of rejecting it.
                    OutlinedTextField(
                        value = title, onValueChange = { title = it.take(60) },
                        label = { Text("Назва") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                    )
                    Spacer(Modifier.height(8.dp))
                }
                // The note is capped the same way, at 280 characters.
                OutlinedTextField(
                    value = note, onValueChange = { note = it.take(280) },
                    label = { Text("Враження про це місце") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)
                )
                Spacer(Modifier.height(10.dp))
                Text("Хто бачить мітку", color = Palette.inkSoft, fontSize = 12.sp,
                     fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                VisibilitySelector(visibility, publicEnabled) { visibility = it }
                if (visibility == MarkVisibility.PUBLIC) {
                    Spacer(Modifier.height(6.dp))
                    // Joins two optional sentences. With no premoderation and a given poi, the
                    // result is an empty string, and an empty Text is shown.
                    val moderationNote = (if (premoderation)
                        "Усі побачать мітку після перевірки модератором. " else "") +
                            (if (poi == null) "Координати округлюються приблизно до 100 м." else "")
                    Text(moderationNote, color = Palette.inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(10.dp))
                RulesNote()
            }
        },
        confirmButton = {
            TextButton(
                enabled = title.trim().length >= 2,
                onClick = { onSave(title.trim(), note.trim(), emoji, visibility) }
            ) { Text("Зберегти") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Скасувати") } }
    )
}

/**
 * Створює мітку і повертає повідомлення разом із подіями бонусів
 * (бонус першовідкривача, якщо мітка прив'язана до місця).
 */
suspend fun createMarkWithBonus(
    app: AppState,
    title: String,
    note: String,
    emoji: String,
    lat: Double,
    lon: Double,
    visibility: MarkVisibility,
    poi: Poi?
): Pair<String, List<BonusEvent>> {
    // r.pioneer comes from createMark, but a bonus is requested only when poi is also non-null.
    // Free-standing marks therefore never return bonus events, and the list has at most one
    // element.
    val r = app.social.createMark(title, note, emoji, lat, lon, visibility, poi)
    val bonuses = if (r.pioneer && poi != null) listOf(app.repo.onPioneer(poi.name))
                  else emptyList()
    return r.message to bonuses
}

@Composable
fun MarkDetailsDialog(
    mark: UserMark,
    app: AppState,
    onDismiss: () -> Unit,
    onMessage: (String) -> Unit,
    onShowPoi: ((String) -> Unit)? = null,
    /** Не null — для своєї мітки можна почати перестановку. */
    onMove: (() -> Unit)? = null
) {
    // This scope is tied to the dialog's composition. If the dialog leaves composition, jobs
    // started by act are cancelled.
    val scope = rememberCoroutineScope()
    val profile = app.social.profile.value
    // A local copy of the visibility. Save appears only once it differs from mark.visibility.
    var visibility by remember { mutableStateOf(mark.visibility) }
    var reporting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Sets busy to disable the action buttons, then runs block. Any failure other than
    // cancellation becomes its message, or "Помилка" if it has none. Success and failure follow
    // the same path: busy is cleared, the text goes to onMessage, and the dialog closes.
    fun act(block: suspend () -> String) {
        busy = true
        scope.launch {
            val msg = runCatching { block() }.getOrElse {
                // Cancellation is rethrown so a cancelled scope stops instead of reporting the
                // cancellation as an error.
                if (it is CancellationException) throw it
                it.message ?: "Помилка"
            }
            busy = false
            onMessage(msg)
            onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(mark.emoji + "  " + mark.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The place name is shown only when it differs from the title, so marks named
                // after their place don't repeat it.
                mark.poiName?.takeIf { it != mark.title }?.let {
                    Text("📍 $it", color = Palette.inkSoft, fontSize = 13.sp)
                }
                if (mark.note.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(mark.note, fontSize = 15.sp, lineHeight = 21.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("${mark.authorEmoji} ${if (mark.mine) "Ваша мітка" else mark.authorName} · " +
                         "${mark.date} · ${mark.visibility.emoji} ${mark.visibility.title}",
                         color = Palette.inkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f, fill = false))
                    if (mark.official) OfficialBadge()
                    if (mark.pioneer) PioneerBadge(1)
                }

                if (mark.mine) {
                    if (mark.status != MarkStatus.ACTIVE) {
                        Spacer(Modifier.height(8.dp))
                        // With no statusLabel but a moderationNote, this yields ": note"; with
                        // neither, the text is empty.
                        val statusNote = (mark.statusLabel ?: "") + (mark.moderationNote?.let { ": $it" } ?: "")
                        Text(statusNote,
                            color = if (mark.status == MarkStatus.BLOCKED) Palette.danger
                                    else Color(0xFF8A5A00),
                            fontSize = 13.sp)
                    }
                    // Видимість заблокованої мітки не змінюється, лишається лише видалення
                    if (mark.status != MarkStatus.BLOCKED) {
                        Spacer(Modifier.height(10.dp))
                        Text("Хто бачить", color = Palette.inkSoft, fontSize = 12.sp,
                             fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(6.dp))
                        // A null profile falls back to true, leaving public visibility unlocked.
                        VisibilitySelector(visibility, profile?.publicMarksEnabled ?: true) {
                            visibility = it
                        }
                    }
                } else if (reporting) {
                    // The reason field appears only after the first tap on the report button, and
                    // input is cut to 200 characters.
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(value = reason, onValueChange = { reason = it.take(200) },
                        label = { Text("Чому мітка порушує правила?") })
                }

                // Перестановка — лише власна і лише не заблокована
                if (mark.mine && onMove != null && mark.status != MarkStatus.BLOCKED) {
                    // onDismiss runs before onMove, so the dialog is closed when the move starts.
                    Spacer(Modifier.height(8.dp))
                    Text("📍 Перемістити на мапі →",
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { onDismiss(); onMove() }.padding(vertical = 6.dp),
                        color = Palette.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }

                // Швидке приховування міток автора
                if (!mark.mine) {
                    Spacer(Modifier.height(4.dp))
                    Text("🙈 Сховати мітки цього автора",
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // Called directly on click rather than through act, so busy is not
                                // set and no error handling applies here.
                                app.repo.hideAuthor(mark.authorId, mark.authorName)
                                onMessage("Мітки «${mark.authorName}» приховано. Повернути — " +
                                          "«Друзі» → налаштування")
                                onDismiss()
                            }.padding(vertical = 6.dp),
                        color = Palette.inkSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
                // The link needs both a poiId and an onShowPoi callback; the dialog closes before
                // the callback receives the id.
                mark.poiId?.let { poiId ->
                    if (onShowPoi != null) {
                        Spacer(Modifier.height(8.dp))
                        Text("Відкрити місце →",
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable { onDismiss(); onShowPoi(poiId) }
                                .padding(vertical = 6.dp),
                            color = Palette.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        confirmButton = {
            when {
                // The confirm slot depends on the case. For an own mark with changed visibility it
                // shows Save. For another user's mark, when an account exists, it is a two-step
                // report: the first tap shows the reason field and the second sends it, with no
                // check that the reason is non-empty. In every other case, including an own mark
                // with unchanged visibility, it just closes.
                mark.mine && visibility != mark.visibility -> TextButton(
                    enabled = !busy,
                    onClick = { act { app.social.setVisibility(mark.id, visibility).message } }
                ) { Text("Зберегти") }
                !mark.mine && app.social.hasAccount.value -> TextButton(
                    enabled = !busy,
                    onClick = {
                        if (!reporting) reporting = true
                        else act { app.social.report(mark.id, reason) }
                    }
                ) { Text(if (reporting) "Надіслати скаргу" else "🚩 Поскаржитися", color = Palette.danger) }
                else -> TextButton(onClick = onDismiss) { Text("Закрити") }
            }
        },
        dismissButton = {
            if (mark.mine) TextButton(enabled = !busy,
                onClick = { act { app.social.deleteMark(mark.id); "Мітку видалено" } }) {
                // Delete is offered for every own mark, blocked ones included. The result of
                // deleteMark is ignored and a fixed message is reported, while failures go through
                // act. For other users' marks a Cancel button appears only while reporting.
                Text("Видалити", color = Palette.danger)
            } else if (reporting) TextButton(onClick = onDismiss) { Text("Скасувати") }
        }
    )
}
