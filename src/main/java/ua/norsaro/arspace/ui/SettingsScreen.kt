/*
 * Builds the settings screen from the repository and social flows, plus local remembered state for
 * the server field, the feedback form, the status messages and the reset confirmation. Changes go
 * straight through setter calls on app.repo and app.social, and the new values come back through
 * the collected flows rather than being kept locally. The server check, feedback sending and
 * update check run in coroutines on the composition's scope, and each writes its outcome into its
 * own message state shown under its card. The reset dialog is composed after the scrolling column
 * and appears only while confirmReset is true.
 */
package ua.norsaro.arspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.DemoCity
import ua.norsaro.arspace.ui.components.PillButton
import ua.norsaro.arspace.ui.components.SafetyNote
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Налаштування: адреса сервера, демо-місто й «Я тут», що показувати, радар замість AR,
 * скидання прогресу й підказок, примітка про безпеку, відгук і перевірка оновлення.
 */
@Composable
fun SettingsScreen(app: AppState, onBack: () -> Unit, onFriends: () -> Unit) {
    // The context is read during composition so the update check can be handed an Android context
    // later, from a click handler.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val server by app.social.serverUrl.collectAsStateWithLifecycle()
    val demo by app.repo.demoCity.collectAsStateWithLifecycle()
    val manual by app.repo.manualHere.collectAsStateWithLifecycle()
    val strangers by app.repo.showStrangers.collectAsStateWithLifecycle()
    val hidden by app.repo.hiddenAuthors.collectAsStateWithLifecycle()
    val radar by app.repo.preferRadar.collectAsStateWithLifecycle()
    // Keyed on server, so whenever the stored address changes the field resets to it, and any
    // unsaved edit is dropped.
    val serverText = remember(server) { mutableStateOf(server) }
    val serverInfo = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    val feedbackKind = remember { mutableStateOf("idea") }
    val feedbackName = remember { mutableStateOf("") }
    val feedbackContact = remember { mutableStateOf("") }
    val feedbackInfo = remember { mutableStateOf("") }
    val updateInfo = remember { mutableStateOf("") }
    val confirmReset = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf("") }

    // Збереження адреси й перевірка її відповіддю сервера; помилка показується текстом.
    fun refresh() = scope.launch {
        // Any exception from the check is caught, and its message replaces the previous status
        // text, so the latest outcome is always the one shown.
        serverInfo.value = runCatching { refreshAndReport(app) }.getOrElse { "Сервер не відповідає: ${it.message}" }
    }

    Column(
        Modifier.fillMaxSize().background(Palette.page).verticalScroll(rememberScrollState())
            .statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад", tint = Palette.ink) }
            Text("Налаштування", color = Palette.ink, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) { PillButton("Акаунт і друзі", onClick = onFriends) }

        SectionTitle("Сервер")
        WhiteCard {
            OutlinedTextField(serverText.value, { serverText.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Адреса сервера") })
            Row {
                // setServerUrl returns whether the address was accepted. Only an accepted address
                // triggers a refresh; a rejected one only shows the format hint.
                TextButton(onClick = {
                    if (app.social.setServerUrl(serverText.value)) refresh()
                    else serverInfo.value = "Адреса має бути http(s)://сервер[:порт]"
                }) { Text("Зберегти") }
                // Resets to the default address, then checks it straight away.
                TextButton(onClick = { app.social.resetServerUrl(); refresh() }) { Text("Типовий") }
            }
            if (serverInfo.value.isNotEmpty()) HintText(serverInfo.value)
        }

        SectionTitle("Демо-місто")
        WhiteCard {
            HintText("Демо-точка замінює GPS: місця й AR будуть навколо неї.")
            // The first chip is selected exactly when no demo city is set, and each DemoCity entry
            // adds one chip, so one chip is always selected.
            FilterChip(demo == null, { app.repo.setDemoCity(null) }, { Text("Без демо — моє місце") })
            DemoCity.entries.forEach { c -> FilterChip(demo == c, { app.repo.setDemoCity(c) }, { Text(c.title) }) }
            // Coordinates are shown with five decimals, so 50.45 is shown as 50.45000. The elvis
            // branch runs only when manual is null, because the let block ends in a call that
            // returns Unit, which is non-null.
            manual?.let { m ->
                HintText("«Я тут» вказано вручну: %.5f, %.5f".format(m.lat, m.lon))
                TextButton(onClick = { app.repo.setManualHere(null) }) { Text("Скинути «Я тут»") }
            } ?: HintText("«Я тут» можна вказати на мапі, коли GPS неточний.")
        }

        SectionTitle("Що показувати")
        WhiteCard {
            Toggle("Дописи незнайомців", strangers) { app.repo.setShowStrangers(it) }
            // Each hidden entry is destructured into an id and a display name, and Show unhides
            // the author by that id.
            hidden.forEach { (id, name) ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("🙈 $name", Modifier.weight(1f), color = Palette.ink, fontSize = 14.sp)
                    TextButton(onClick = { app.repo.unhideAuthor(id) }) { Text("Показати") }
                }
            }
            Toggle("Радар замість AR-камери", radar) { app.repo.setPreferRadar(it) }
        }

        SectionTitle("Прогрес")
        WhiteCard {
            TextButton(onClick = { app.repo.resetArTips(); info.value = "Підказки AR з'являться знову" }) { Text("Показати підказки AR знову") }
            // This button only raises the confirmation flag; the actual reset happens in the
            // dialog's confirm button.
            TextButton(onClick = { confirmReset.value = true }) { Text("Скинути прогрес", color = Palette.danger) }
            if (info.value.isNotEmpty()) HintText(info.value)
        }

        SafetyNote()

        SectionTitle("Відгук")
        WhiteCard {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The first value of each pair is the key sent with the feedback, and the second
                // is the visible label.
                listOf("idea" to "Ідея", "bug" to "Помилка", "other" to "Інше").forEach { (k, t) ->
                    FilterChip(feedbackKind.value == k, { feedbackKind.value = k }, { Text(t) })
                }
            }
            OutlinedTextField(feedback.value, { feedback.value = it }, Modifier.fillMaxWidth(), label = { Text("Текст відгуку") })
            OutlinedTextField(feedbackName.value, { feedbackName.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Ім'я") })
            OutlinedTextField(feedbackContact.value, { feedbackContact.value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("Контакт") })
            TextButton(onClick = {
                scope.launch {
                    // On success only the feedback body is cleared, while name and contact stay
                    // for the next message. A null or empty reply, or an exception with no
                    // message, leaves feedbackInfo empty, so no hint is shown.
                    runCatching { submitFeedback(app, feedbackKind.value, feedback.value, feedbackName.value, feedbackContact.value) }
                        .onSuccess { feedback.value = ""; feedbackInfo.value = it.orEmpty() }
                        .onFailure { feedbackInfo.value = it.message.orEmpty() }
                }
            }) { Text("Надіслати") }
            if (feedbackInfo.value.isNotEmpty()) HintText(feedbackInfo.value)
        }

        SectionTitle("Оновлення")
        WhiteCard {
            // updateInfo is handed over so the check can report into it. The callback forwards its
            // two values to openUrlOnClick with the argument order swapped.
            TextButton(onClick = { CheckForUpdates(scope, app, context, updateInfo) { c, u -> openUrlOnClick(u, c) } }) { Text("Перевірити оновлення") }
            if (updateInfo.value.isNotEmpty()) HintText(updateInfo.value)
        }
    }

    if (confirmReset.value) {
        // Dismissing, whether by tapping outside or pressing Cancel, only clears the flag. Only
        // the confirm button calls resetProgress and then reports the result in the progress card.
        AlertDialog(
            onDismissRequest = { confirmReset.value = false },
            title = { Text("Скинути прогрес?") },
            text = { Text("Бонуси, знайдені місця, настрої й нагороди буде видалено. Скани залишаться.") },
            confirmButton = {
                TextButton(onClick = { app.repo.resetProgress(); confirmReset.value = false; info.value = "Прогрес скинуто" }) { Text("Скинути") }
            },
            dismissButton = { TextButton(onClick = { confirmReset.value = false }) { Text("Скасувати") } },
        )
    }
}

/**
 * The weighted text takes the free width, so the switch is pinned to the row's end. The switch
 * reports the new value through onChange without holding state itself, so it moves only after the
 * caller's flow emits.
 */
@Composable
private fun Toggle(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = Palette.ink, fontSize = 15.sp)
        Switch(checked, onChange)
    }
}
