/*
 * Runs the recognizer on a snapshot, holds the recognising state for a minimum time, and then, on
 * success, updates shared Compose state and sends AR commands. The landmark match uses the current
 * position, heading and nearby places. A match sets both the selected and last landmark ids and
 * queues discovery bonuses. The banner text is chosen last, in a fixed priority order.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.delay
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.ArCommand
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArEvent
import ua.norsaro.arspace.ar.TagSpec
import ua.norsaro.arspace.data.BonusEvent
import ua.norsaro.arspace.data.LatLon

/** Recognises the snapshot, matches a nearby landmark, queues bonuses, shows tag markers
 *  for found objects and reports the outcome in the banner. */
suspend fun recognizeFrame(
    haptics: HapticFeedback, app: AppState, ctl: ArController,
    bonusQueue: SnapshotStateList<BonusEvent>,
    e: ArEvent.Snapshot, recognizing: MutableState<Boolean>, message: MutableState<String?>,
    position: State<LatLon?>, compass: State<Float?>, selectedPoi: MutableState<String?>,
    lastLandmark: MutableState<String?>,
) {
    val started = System.currentTimeMillis()
    // Any throwable from analyze becomes null and takes the same path as a failed recognition.
    val res = try {
        app.recognizer.analyze(e)
    } catch (t: Throwable) {
        null
    }
    // keep the "recognising" beat visible for at least 1.5 s
    val elapsed = System.currentTimeMillis() - started
    // Example: analysis took 400 ms, so it waits 1100 ms more; at 1500 ms or longer there is no
    // wait.
    if (elapsed < 1500) delay(1500 - elapsed)
    // Cleared after the wait on both the failure and success paths.
    recognizing.value = false
    if (res == null) {
        message.value = "Не вдалося розпізнати — спробуйте ще раз"
        return
    }
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    app.repo.onRecognition()?.let { bonusQueue.add(it) }
    val here = position.value
    // Prefer the AR camera heading; fall back to the compass.
    val heading = ctl.state.value.arHeading
        ?: compass.value
    // Tag markers with the detection confidence.
    val arLabels = res.objects.map {
        // Confidence is scaled and truncated by toInt, so 0.876 shows as 87%.
        TagSpec(it.viewX, it.viewY, it.label, "${(it.confidence * 100).toInt()}% впевненості")
    }
    // Position and heading may each be null and are passed as they are.
    val landmark = matchLandmark(here, heading, res.architectural, app.places.nearby.value)
    if (landmark != null) {
        selectedPoi.value = landmark.id
        lastLandmark.value = landmark.id
        bonusQueue.addAll(app.repo.discover(landmark))
    }
    // No command is sent when there are no objects.
    if (arLabels.isNotEmpty()) ctl.send(ArCommand.AddTags(arLabels))
    // A landmark takes priority over found objects; the capability check only splits the
    // no-objects case.
    message.value = when {
        landmark != null -> "Розпізнано: ${landmark.name}"
        res.objects.isEmpty() && !app.recognizer.objectsSupported ->
            "Попереду пам'яток не знайдено — поверніться до будівлі або підійдіть ближче"
        res.objects.isEmpty() -> "Об'єктів не знайдено — наведіть камеру на предмет чи будівлю"
        else -> "Знайдено: ${res.objects.joinToString { it.label }}"
    }
}
