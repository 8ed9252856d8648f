/*
 * Builds the glasses settings menu and the effects that drive stereo and external-display AR from
 * an ArController. Four settings (eye distance, glasses view, side-by-side mode and field of view)
 * are read from and written to one preferences file: loadGlasses clamps them on the way in, and
 * every control in GlassesContent writes the controller first and then saves all four.
 * GlassesDisplayEffect keeps ctl.glassesDisplay in step with the attached presentation display.
 * GlassesPresentationEffect reads that value to show or dismiss a GlassesScreen. GlassesKeysEffect
 * installs a key handler that maps remote, gamepad and media keys to world and effect cycling
 * while either stereo mode is on.
 */
package ua.norsaro.arspace.ui.ar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.roundToInt
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.GlassesDisplay
import ua.norsaro.arspace.ar.GlassesView
import ua.norsaro.arspace.ui.components.PillButton

/**
 * Draws a section heading; when subtitle is null only the title is shown, as in the headset
 * section.
 */
@Composable
private fun GlassesSection(title: String, subtitle: String?) {
    Column(Modifier.padding(top = 4.dp)) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (subtitle != null) {
            Text(subtitle, color = Color(0xFF9FB3D9), fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

/**
 * The label rounds the value, so 63.6 reads "64 мм". The Slider gets the value coerced into
 * min..max, so a value outside the range cannot reach it. onChange receives the slider's raw
 * in-range values.
 */
@Composable
internal fun GlassesSlider(
    label: String,
    value: Float,
    min: Float,
    max: Float,
    unit: String,
    onChange: (Float) -> Unit,
) {
    Column {
        Text("$label: ${value.roundToInt()} $unit", color = Color.White, fontSize = 14.sp)
        Slider(
            value = value.coerceIn(min, max),
            onValueChange = onChange,
            valueRange = min..max,
        )
    }
}

/**
 * Preferences file name shared by loadGlasses and saveGlasses, so both must use the same keys:
 * "ipd", "view", "sbs" and "fov".
 */
private const val GLASSES_PREFS = "arspace_glasses"
/**
 * Field-of-view bounds shared by the load clamp and the slider, so a stored value always lands
 * inside the slider's range.
 */
private const val MAX_FOV = 70f
private const val MIN_FOV = 28f

/** Памʼять між запусками: міжочний інтервал, режим, SBS, поле зору. */
fun loadGlasses(context: Context, ctl: ArController) {
    // Missing keys fall back to defaults: 0.064 for ipd, see-through view, SBS off and 42° field
    // of view.
    val p = context.getSharedPreferences(GLASSES_PREFS, Context.MODE_PRIVATE)
    // ipd is stored in metres and clamped to 0.052–0.076, which matches the 52–76 mm slider; a
    // stored 0.080 loads as 0.076 and the slider shows 76.
    ctl.ipd = p.getFloat("ipd", ArController.DEFAULT_IPD).coerceIn(ArController.MIN_IPD, ArController.MAX_IPD)
    // Matches the saved enum name; a null, renamed or unknown value falls back to SEE_THROUGH
    // instead of throwing as valueOf would.
    ctl.glassesView = GlassesView.entries.firstOrNull { it.name == p.getString("view", null) }
        ?: GlassesView.SEE_THROUGH
    ctl.glassesSbs = p.getBoolean("sbs", false)
    ctl.glassesFovDeg = p.getFloat("fov", ArController.DEFAULT_GLASSES_FOV).coerceIn(MIN_FOV, MAX_FOV)
}

fun saveGlasses(context: Context, ctl: ArController) {
    // Always writes all four values together, so one control changing causes a full rewrite.
    // apply() commits in memory at once and writes to disk in the background.
    context.getSharedPreferences(GLASSES_PREFS, Context.MODE_PRIVATE).edit()
        .putFloat("ipd", ctl.ipd)
        .putString("view", ctl.glassesView.name)
        .putBoolean("sbs", ctl.glassesSbs)
        .putFloat("fov", ctl.glassesFovDeg)
        .apply()
}

/** Лінзи окулярів (пресет чи ручні K1, K2, zoom) — у тому ж файлі налаштувань. */
fun saveLens(context: Context, ctl: ArController) {
    context.getSharedPreferences(GLASSES_PREFS, Context.MODE_PRIVATE).edit()
        .putFloat("k1", ctl.lensK1)
        .putFloat("k2", ctl.lensK2)
        .putFloat("zoom", ctl.lensZoom)
        .putBoolean("lens", ctl.lensCorrection)
        .apply()
}

/** Читає збережене [saveLens]; без збереженого лишає лінзи Cardboard 2. */
fun loadLens(context: Context, ctl: ArController) {
    val p = context.getSharedPreferences(GLASSES_PREFS, Context.MODE_PRIVATE)
    if (!p.contains("k1")) return
    ctl.lensK1 = p.getFloat("k1", ctl.lensK1)
    ctl.lensK2 = p.getFloat("k2", ctl.lensK2)
    ctl.lensZoom = p.getFloat("zoom", ctl.lensZoom)
    ctl.lensCorrection = p.getBoolean("lens", true)
}

/** Підʼєднаний зовнішній екран (PRESENTATION) — кабелем для окулярів чи
 *  трансляцією на телевізор/монітор. */
private fun presentationDisplay(context: Context): Display? {
    // Returns the first valid display in the presentation category. It returns null when none is
    // attached or when the service is not a DisplayManager.
    val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    return dm?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
        ?.firstOrNull { it.isValid }
}

/**
 * Walks the ContextWrapper chain down to an Activity. The Activity test sits inside the loop
 * because an Activity is itself a ContextWrapper. An application context yields null.
 */
private fun findActivity(context: Context): Activity? {
    var c: Context? = context
    while (c is ContextWrapper) {
        if (c is Activity) return c
        c = c.baseContext
    }
    return null
}

/** Стежить за підʼєднанням і відʼєднанням зовнішнього екрана й оновлює [ArController.glassesDisplay]. */
@Composable
fun GlassesDisplayEffect(ctl: ArController) {
    val context = LocalContext.current
    // Keyed on Unit, so the listener is registered once for as long as this composable stays in
    // composition.
    DisposableEffect(Unit) {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(displayId: Int) = refreshGlassesDisplay(context, ctl)
            override fun onDisplayRemoved(displayId: Int) = refreshGlassesDisplay(context, ctl)
            override fun onDisplayChanged(displayId: Int) = refreshGlassesDisplay(context, ctl)
        }
        // Callbacks are posted to the main looper, so ctl.glassesDisplay is only written on the
        // main thread.
        dm?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // Runs one refresh now because displays attached before registration raise no added event.
        refreshGlassesDisplay(context, ctl)
        onDispose {
            dm?.unregisterDisplayListener(listener)
            // Clears the display on dispose so the controller does not keep reporting a screen
            // nobody is watching.
            ctl.setGlassesDisplay(null)
        }
    }
}

internal fun refreshGlassesDisplay(context: Context, ctl: ArController) {
    // Every added, removed or changed event rebuilds the value from scratch. Size comes from the
    // display's current mode in physical pixels, and a blank system name is replaced by a fixed
    // label.
    ctl.setGlassesDisplay(presentationDisplay(context)?.let { d ->
        GlassesDisplay(
            name = d.name?.takeIf { it.isNotBlank() } ?: "Зовнішній екран",
            width = d.mode.physicalWidth,
            height = d.mode.physicalHeight,
        )
    })
}

/** Показує [GlassesScreen] на підʼєднаному екрані, поки AR в окулярах увімкнено
 *  і застосунок видимий. */
@Composable
fun GlassesPresentationEffect(
    ctl: ArController,
    on: Boolean,
    display: GlassesDisplay?,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // The app counts as visible from STARTED upward; going to the background disposes the effect
    // and dismisses the screen.
    val visible = lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    // Any change to on, display or visible disposes the previous screen before this block runs
    // again, so at most one screen is shown.
    DisposableEffect(on, display, visible) {
        val activity = findActivity(context)
        // display only gates the check and supplies the name for errors; the Display object itself
        // is queried again here. The activity is required because GlassesScreen is built from it.
        val d = if (on && visible && display != null && activity != null) presentationDisplay(context) else null
        val screen = d?.let { GlassesScreen(activity!!, it, ctl) }
        if (screen != null) {
            // A failing show() is caught and reported through onMessage instead of crashing; the
            // screen is still dismissed on dispose.
            runCatching { screen.show() }.onFailure { e ->
                onMessage("Не вдалося показати AR на «${display?.name}»: ${e.message ?: "екран недоступний"}")
            }
        }
        onDispose {
            screen?.dismiss()
        }
    }
}

/** Кнопки пульта, геймпада чи окулярів, поки увімкнено стерео або окуляри:
 *  вліво/вправо — світи, OK і медіакнопки — ефекти. */
@Composable
fun GlassesKeysEffect(
    ctl: ArController,
    cardboard: Boolean,
    glasses: Boolean,
    onMessage: (String) -> Unit,
) {
    val app = LocalContext.current.applicationContext
    DisposableEffect(cardboard, glasses) {
        // The handler is installed only while stereo or glasses mode is on. onDispose clears it
        // whenever either flag changes or the effect leaves composition.
        if (cardboard || glasses) {
            ctl.keyHandler = { code ->
                handleGlassesKey(ctl, code, cardboard, onMessage) { saveMeta(app, ctl) }
            }
        }
        onDispose { ctl.keyHandler = null }
    }
}

/**
 * Always reports the key as handled. A null result from cycleWorld means no world is active, and
 * the camera label is shown instead.
 */
private fun handleWorldKey(ctl: ArController, onMessage: (String) -> Unit, dir: Int): Boolean {
    onMessage(ctl.cycleWorld(dir)?.let { "${it.emoji} ${it.title}" } ?: "📷 Камера")
    return true
}

/**
 * The result tells the caller whether the key was consumed. In the `inHeadset && …` branches,
 * short-circuiting skips the action entirely and yields false when not in a headset.
 */
private fun handleGlassesKey(
    ctl: ArController,
    code: Int,
    inHeadset: Boolean,
    onMessage: (String) -> Unit,
    onEffectChanged: () -> Unit,
): Boolean = when (code) {
    // Вліво / назад — попередній світ.
    KeyEvent.KEYCODE_DPAD_LEFT,
    KeyEvent.KEYCODE_MEDIA_PREVIOUS,
    KeyEvent.KEYCODE_MEDIA_REWIND,
    KeyEvent.KEYCODE_PAGE_UP,
    KeyEvent.KEYCODE_BUTTON_L1 -> handleWorldKey(ctl, onMessage, -1)
    // Вправо / вперед — наступний світ.
    KeyEvent.KEYCODE_DPAD_RIGHT,
    KeyEvent.KEYCODE_MEDIA_NEXT,
    KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
    KeyEvent.KEYCODE_PAGE_DOWN,
    KeyEvent.KEYCODE_BUTTON_R1 -> handleWorldKey(ctl, onMessage, 1)
    // OK/Enter/пробіл: ефект — лише в стереоокулярах.
    KeyEvent.KEYCODE_DPAD_CENTER,
    KeyEvent.KEYCODE_SPACE,
    KeyEvent.KEYCODE_ENTER,
    KeyEvent.KEYCODE_NUMPAD_ENTER -> inHeadset && nextEffect(ctl, onMessage, onEffectChanged)
    // Кнопки гучності перемикають світи лише в стереоокулярах.
    KeyEvent.KEYCODE_VOLUME_UP -> inHeadset && handleWorldKey(ctl, onMessage, 1)
    KeyEvent.KEYCODE_VOLUME_DOWN -> inHeadset && handleWorldKey(ctl, onMessage, -1)
    // These keys cycle effects in both modes, unlike OK/Enter, which needs the headset.
    KeyEvent.KEYCODE_HEADSETHOOK,
    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
    KeyEvent.KEYCODE_BUTTON_A -> nextEffect(ctl, onMessage, onEffectChanged)
    else -> false
}

private fun nextEffect(ctl: ArController, onMessage: (String) -> Unit, onEffectChanged: () -> Unit): Boolean {
    // When effects have failed, the key is still consumed and a message is shown, but the effect
    // is not cycled and nothing is saved.
    if (ctl.fxFailed) {
        onMessage("Ефекти не підтримує відеокарта цього телефона")
        return true
    }
    val fx = ctl.cycleEffect()
    // The change is persisted before the message is shown. A null effect from cycleEffect means
    // effects are off.
    onEffectChanged()
    onMessage(fx?.let { "${it.emoji} ${it.title}" } ?: "Без ефектів")
    return true
}

/** Меню «Окуляри», покроково: телефон у VR-окулярах · лінзи · відстань між очима ·
 *  AR у USB-окулярах (XREAL/Rokid/VITURE/RayNeo) · AR на Quest/Pico тощо. */
@Composable
fun GlassesSheet(ctl: ArController, st: ArUiState, onMessage: (String) -> Unit, onClose: () -> Unit) {
    ArSheet("Окуляри", onClose) { GlassesContent(ctl, st, onMessage, onClose) }
}

/** Вміст меню «Окуляри»; елементи стають прямо в колонку, що його викликає. */
@Composable
fun GlassesContent(
    ctl: ArController,
    st: ArUiState,
    onMessage: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // These remembers have no keys, so they are seeded from ctl once per composition. Later
    // changes made to ctl elsewhere are not reflected here. Each control below writes to both the
    // local copy and ctl.
    var preset by remember { mutableStateOf(LensPreset.current(ctl, st.lensCorrection)) }
    // Converts metres to millimetres for the slider: 0.064 becomes 64.
    var ipdMm by remember { mutableFloatStateOf(ctl.ipd * 1000f) }
    var view by remember { mutableStateOf(ctl.glassesView) }
    var sbs by remember { mutableStateOf(ctl.glassesSbs) }
    var fov by remember { mutableFloatStateOf(ctl.glassesFovDeg) }

    // ── 1. Телефон у стереоокулярах (Cardboard / Shinecon / VR-бокс…) ───────
    GlassesSection("📱 Телефон у VR-окулярах",
        "Cardboard, VR Box, Shinecon та інші окуляри, куди вставляється телефон")
    PillButton(
        text = if (st.cardboard) "Вимкнути стерео" else "Увімкнути стерео",
        color = Color(0xFF7C4DFF),
    ) {
        // Turning stereo on first turns glasses mode off, because the two stereo outputs are
        // exclusive. The sheet closes only when turning on, so the user can insert the phone.
        val on = !st.cardboard
        if (on && st.glasses) ctl.glasses = false // два стерео не можна одночасно
        ctl.cardboard = on
        if (on) {
            onMessage("Поверніть телефон горизонтально й вставте в окуляри")
            onClose()
        }
    }

    // ── 2. Лінзи окулярів ───────────────────────────────────────────────────
    Text("Лінзи окулярів", color = Color(0xFF9FB3D9), fontSize = 13.sp)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The presets are split into two rows: the first two, then all the rest. The chip's
        // selection comes from comparing with preset, which is updated after the preset is applied
        // and saved.
        LensPreset.entries.take(2).forEach {
            PresetChip(it, preset == it, Modifier.weight(1f)) {
                applyPreset(context, ctl, it)
                preset = it
            }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        LensPreset.entries.drop(2).forEach {
            PresetChip(it, preset == it, Modifier.weight(1f)) {
                applyPreset(context, ctl, it)
                preset = it
            }
        }
    }
    // A null preset while lens correction is on means the current values match no preset, so the
    // manual hint is shown.
    if (preset == null && st.lensCorrection) {
        Text("Лінзи налаштовано вручну (повзунки в режимі окулярів)", color = Color.Gray, fontSize = 12.sp)
    }

    // ── 3. Відстань між очима ───────────────────────────────────────────────
    GlassesSlider("Відстань між очима", ipdMm, 52f, 76f, "мм") {
        // Converts millimetres to metres: 63 mm becomes 0.063. Saving on every drag step keeps the
        // last value across launches.
        ipdMm = it
        ctl.ipd = it / 1000f
        saveGlasses(context, ctl) // ручне калібрування окулярів — пам'ятати між запусками
    }

    Text(
        "Кнопка окулярів або дотик до екрана — наступний світ. Пульт Bluetooth чи геймпад: " +
            "◀ ▶ — світи, OK — ефекти; кнопки гучності теж перемикають світи. " +
            "Спершу увімкніть світ у «Метавсесвіті» або просто ходіть із камерою.",
        color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp,
    )

    HorizontalDivider(Modifier.padding(vertical = 4.dp))

    // ── 4. AR-окуляри кабелем USB-C (XREAL / Rokid / VITURE / RayNeo) ───────
    GlassesSection(
        "🕶 AR-окуляри через USB-C",
        "XREAL, Rokid, VITURE, RayNeo — або монітор чи телевізор (трансляція екрана)",
    )
    val gd = st.glassesDisplay
    Text(
        if (gd != null) "✅ Під'єднано: ${gd.name} · ${gd.width}×${gd.height}"
        else "Під'єднайте окуляри кабелем USB-C (телефон має виводити відео через USB-C) " +
            "або увімкніть трансляцію екрана — AR з'явиться там сам, щойно екран буде знайдено.",
        color = if (gd != null) Color(0xFF7CF29A) else Color.LightGray,
        fontSize = 13.sp, lineHeight = 17.sp,
    )
    // Enabling glasses turns stereo off first, mirroring the stereo button. The message picks one
    // of three cases: turned off, no display attached yet, or connected with the display's name.
    SafetySwitch("Показувати AR в окулярах", st.glasses) { checked ->
        if (checked && st.cardboard) ctl.cardboard = false
        ctl.glasses = checked
        onMessage(
            when {
                !checked -> "AR в окулярах вимкнено — вони знову показують екран телефона"
                gd == null -> "Під'єднайте окуляри — AR з'явиться в них сам"
                else -> "AR в окулярах «${gd.name}». Телефон — пульт: створюйте й ставте " +
                    "об'єкти на його екрані"
            }
        )
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The chips split the row evenly, one per GlassesView entry. A click updates local state
        // and ctl, then saves.
        GlassesView.entries.forEach { mode ->
            FilterChip(
                selected = view == mode,
                onClick = {
                    view = mode
                    ctl.glassesView = mode
                    saveGlasses(context, ctl)
                },
                label = { Text(mode.title, fontSize = 13.sp) },
                modifier = Modifier.weight(1f),
            )
        }
    }
    // The hint follows the locally selected view, not ctl, so it changes at once when a chip is
    // clicked.
    Text(
        if (view == GlassesView.SEE_THROUGH) {
            "Чорне в окулярах прозоре — об'єкти, малюнки й світи висять у справжньому світі."
        } else {
            "В окулярах — кадр камери телефона з AR, як на екрані телефона, але без кнопок."
        },
        color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp,
    )
    // Only the app-side flag is stored here. The message asks the user to switch the glasses
    // themselves into SBS mode as well.
    SafetySwitch(
        "3D: два ока поруч (SBS)", sbs,
    ) {
        sbs = it
        ctl.glassesSbs = it
        saveGlasses(context, ctl)
        if (it) {
            onMessage("Увімкніть 3D-режим (SBS, 3840×1080) на самих окулярах")
        }
    }
    // The field-of-view slider appears only in see-through mode. The saved value is kept while it
    // is hidden and loads again through the same clamp.
    if (view == GlassesView.SEE_THROUGH) {
        GlassesSlider("Поле зору окулярів", fov, MIN_FOV, MAX_FOV, "°") {
            fov = it
            ctl.glassesFovDeg = it
            saveGlasses(context, ctl)
        }
    }
    Text(
        "Тримайте телефон камерою вперед на рівні очей або закріпіть його на кепці — він " +
            "«очі» окулярів. Екран телефона лишається пультом: малюйте, ставте об'єкти, " +
            "вмикайте світи; в окулярах — лише AR. Картки й вікна з фото та відео " +
            "показуються на телефоні.",
        color = Color.Gray, fontSize = 12.sp, lineHeight = 16.sp,
    )

    HorizontalDivider(Modifier.padding(vertical = 4.dp))

    // ── 5. AR у шоломах: Quest / Pico / Vision Pro ──────────────────────────
    GlassesSection(
        "🥽 Шоломи Quest, Pico, Vision Pro",
        null,
    )
    // removePrefix strips the scheme, so the text shows only the host followed by the path.
    Text(
        "Відкрийте в браузері шолома ${"https://worker.example".removePrefix("https://")}/ar — AR у вашій " +
            "кімнаті (Quest — з прозорістю), або /vr — віртуальні світи навколо.",
        color = Color.LightGray, fontSize = 13.sp, lineHeight = 17.sp,
    )
}

/**
 * Applies the preset to the controller first, then persists the lens settings, so the saved values
 * are the applied ones.
 */
private fun applyPreset(context: Context, ctl: ArController, p: LensPreset) {
    p.applyTo(ctl)
    saveLens(context, ctl)
}

/**
 * Labels are limited to one line so chips of equal weight keep the same height in a row.
 */
@Composable
private fun PresetChip(preset: LensPreset, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(preset.title, maxLines = 1, fontSize = 12.sp) },
        modifier = modifier,
    )
}

/** Стерео в окулярах з телефоном, поки [ArController.cardboard]: телефон лежить горизонтально й
 *  не гасне, дотик до екрана — наступний світ, «Лінзи» — ручні K1, K2 і zoom із сіткою. */
@Composable
fun CardboardOverlay(ctl: ArController, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    DisposableEffect(Unit) {
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        view.keepScreenOn = true
        CardboardDisposable(ctl, context, view)
    }
    BackHandler { ctl.cardboard = false }
    var lens by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { handleWorldKey(ctl, onMessage, 1) } }) {
        Row(Modifier.align(Alignment.TopEnd).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("Лінзи", color = Color(0x55FFFFFF)) { lens = !lens }
            PillButton("Вийти зі стерео", color = Color(0x55FFFFFF)) { ctl.cardboard = false }
        }
        if (lens) LensSliders(ctl, Modifier.align(Alignment.BottomCenter))
    }
}

/** Ручне калібрування лінз; поки відкрите, поверх стерео видно сітку. */
@Composable
private fun LensSliders(ctl: ArController, modifier: Modifier) {
    val context = LocalContext.current
    DisposableEffect(Unit) {
        ctl.lensGrid = true
        LensGridDisposable(ctl)
    }
    var k1 by remember { mutableFloatStateOf(ctl.lensK1 * 100f) }
    var k2 by remember { mutableFloatStateOf(ctl.lensK2 * 100f) }
    var zoom by remember { mutableFloatStateOf(ctl.lensZoom * 100f) }
    // Any manual change turns correction on and is saved like a preset.
    fun apply() {
        ctl.lensK1 = k1 / 100f; ctl.lensK2 = k2 / 100f; ctl.lensZoom = zoom / 100f
        ctl.lensCorrection = true
        saveLens(context, ctl)
    }
    Column(
        modifier.fillMaxWidth(0.6f).background(Color(0xCC111A2E), RoundedCornerShape(16.dp)).padding(12.dp),
    ) {
        GlassesSlider("K1", k1, 0f, 80f, "") { k1 = it; apply() }
        GlassesSlider("K2", k2, 0f, 80f, "") { k2 = it; apply() }
        GlassesSlider("Збільшення", zoom, 100f, 150f, "%") { zoom = it; apply() }
    }
}
