package ua.norsaro.arspace.ui.ar

import android.content.Context
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ar.ArController
import ua.norsaro.arspace.ar.ArUiState
import ua.norsaro.arspace.ar.VrSafety
import ua.norsaro.arspace.ar.VrSafetyConfig
import ua.norsaro.arspace.ar.gl.FxKind

/** Перемикач з підписом у темних меню AR. */
@Composable
fun SafetySwitch(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = Color.White, fontSize = 14.sp)
        Switch(checked, onChange)
    }
}

/** Скільки скель, кристалів і дерев у віртуальному світі ([VrSafetyConfig.density]). */
@Composable
fun WorldDensitySlider(ctl: ArController) {
    val context = LocalContext.current
    var density by remember { mutableStateOf(ctl.vrSafety.density) }
    GlassesSlider("Щільність світу", density * 100f, 0f, 100f, "%") {
        density = it / 100f
        ctl.vrSafety = ctl.vrSafety.copy(density = density)
        saveMeta(context, ctl)
    }
}

/** Вкладка «Безпека»: коли попереджати, проступання камерою, вібрація, стіни й межа зони. */
@Composable
fun SafetyContent(ctl: ArController, st: ArUiState) {
    val context = LocalContext.current
    var cfg by remember { mutableStateOf(ctl.vrSafety) }
    // Every change goes to the controller, which the renderer reads each frame, and is saved.
    fun set(c: VrSafetyConfig) { cfg = c; ctl.vrSafety = c; saveMeta(context, ctl) }
    val h = st.vrHazard
    Text(
        when {
            st.vrTheme == null -> "Захист діє, поки увімкнено віртуальний світ"
            h != null -> "⚠️ ${VrSafety.label(h)}"
            else -> "✅ Поруч перешкод не видно"
        },
        color = Color.White, fontSize = 14.sp,
    )
    GlassesSlider("Попереджати за", cfg.warnM * 100f, VrSafetyConfig.MIN_WARN * 100f, VrSafetyConfig.MAX_WARN * 100f, "см") {
        set(cfg.copy(warnM = it / 100f))
    }
    SafetySwitch("Близькі перешкоди проступають камерою", cfg.passthrough) { set(cfg.copy(passthrough = it)) }
    SafetySwitch("Вібрація біля перешкоди", cfg.haptics) { set(cfg.copy(haptics = it)) }
    SafetySwitch("Знайдені стіни й меблі — у світі", cfg.sceneObjects) { set(cfg.copy(sceneObjects = it)) }
    // A radius of 0 means no play area.
    GlassesSlider("Межа ігрової зони (0 — без межі)", cfg.boundaryR, 0f, VrSafetyConfig.MAX_BOUNDARY, "м") {
        set(cfg.copy(boundaryR = it))
    }
    if (cfg.boundaryR > 0f) {
        TextButton(onClick = { ctl.boundaryTick++ }) { Text("Центр зони — тут, де я стою") }
    }
}

private const val META_PREFS = "arspace_meta"

/** Памʼять Метавсесвіту між запусками: ефект, віртуальні об'єкти та їх щільність, безпека VR. */
fun saveMeta(context: Context, ctl: ArController) {
    val s = ctl.vrSafety
    context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE).edit()
        .putString("effect", ctl.effect?.name)
        .putBoolean("virtual", ctl.virtualOn.value)
        .putFloat("virtual_density", ctl.virtualDensity)
        .putFloat("warn", s.warnM)
        .putBoolean("passthrough", s.passthrough)
        .putBoolean("haptics", s.haptics)
        .putBoolean("scene", s.sceneObjects)
        .putFloat("boundary", s.boundaryR)
        .putFloat("density", s.density)
        .apply()
}

/** Читає збережене [saveMeta]; відсутні ключі лишають значення контролера. */
fun loadMeta(context: Context, ctl: ArController) {
    val p = context.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)
    if (!p.contains("virtual")) return
    ctl.effect = FxKind.entries.firstOrNull { it.name == p.getString("effect", null) }
    ctl.virtualOn.value = p.getBoolean("virtual", true)
    ctl.virtualDensity = p.getFloat("virtual_density", 1f).coerceIn(0.3f, 1f)
    val d = VrSafetyConfig()
    ctl.vrSafety = VrSafetyConfig(
        warnM = p.getFloat("warn", d.warnM).coerceIn(VrSafetyConfig.MIN_WARN, VrSafetyConfig.MAX_WARN),
        passthrough = p.getBoolean("passthrough", d.passthrough),
        haptics = p.getBoolean("haptics", d.haptics),
        sceneObjects = p.getBoolean("scene", d.sceneObjects),
        boundaryR = p.getFloat("boundary", d.boundaryR).coerceIn(0f, VrSafetyConfig.MAX_BOUNDARY),
        density = p.getFloat("density", d.density).coerceIn(0f, 1f),
    )
}
