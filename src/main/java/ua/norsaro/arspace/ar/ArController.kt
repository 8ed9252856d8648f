/*
 * Shares AR state between the UI and the renderer. User settings live in @Volatile fields, and the
 * setters for display choices also copy each new value into the ArUiState StateFlow so collectors
 * see it. The UI queues work through send and pushFix. The renderer reports back through update,
 * emit and setGlassesDisplay. attachSession supplies the ARCore Session and depth support;
 * detachSession drops the session and rebuilds the UI state around the display choices alone.
 */
package ua.norsaro.arspace.ar

import com.google.ar.core.Session

import java.util.concurrent.ConcurrentLinkedQueue

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

import ua.norsaro.arspace.ar.gl.FxKind
import ua.norsaro.arspace.ar.gl.GlassesOutput
import ua.norsaro.arspace.ar.gl.VrTheme

class ArController {
    private val _state = MutableStateFlow(ArUiState())
    val state: StateFlow<ArUiState> = _state
    /**
     * emit uses tryEmit, so when the 32 extra slots are full, a new event is dropped rather than
     * suspending the caller.
     */
    private val _events = MutableSharedFlow<ArEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<ArEvent> = _events

    /**
     * ConcurrentLinkedQueue lets send add commands from any thread without locking.
     */
    internal val commands = ConcurrentLinkedQueue<ArCommand>()
    @Volatile var session: Session? = null
        private set
    @Volatile var depthEnabled: Boolean = false
        private set

    /** Selected VR world; mirrored into the UI state. */
    @Volatile var vrTheme: VrTheme? = null
        set(v) {
            field = v
            _state.update { it.copy(vrTheme = v) }
        }

    /** Theme override painted over [vrTheme]; mirrored into the UI state. */
    @Volatile var repaintTheme: VrTheme? = null
        set(v) {
            field = v
            _state.update { it.copy(repaintTheme = v) }
        }

    @Volatile var vrSafety = VrSafetyConfig()
    val virtualOn = MutableStateFlow<Boolean>(true)
    val virtualDensityFlow = MutableStateFlow<Float>(1f)
    /**
     * Has no storage of its own; it reads virtualOn's current value.
     */
    val virtualUkraine: Boolean get() = virtualOn.value
    var virtualDensity: Float
        get() = virtualDensityFlow.value
        set(v) { virtualDensityFlow.value = v }
    /** Set once the effect pipeline failed; disables [cycleEffect]. */
    @Volatile var fxFailed: Boolean = false
    @Volatile var lensCorrection: Boolean = true
        set(v) {
            field = v
            _state.update { it.copy(lensCorrection = v) }
        }
    @Volatile var ipd: Float = DEFAULT_IPD   // metres
    @Volatile var glassesView: GlassesView = GlassesView.SEE_THROUGH
    @Volatile var glassesFovDeg: Float = DEFAULT_GLASSES_FOV
    val glassesOut = GlassesOutput()
    // Lens distortion coefficients and zoom
    @Volatile var lensK1 = 0.34f
    @Volatile var lensK2 = 0.55f
    @Volatile var lensZoom = 1.25f
    val musicGain = floatArrayOf(1f, 1f)
    @Volatile var poiGeo: List<PoiGeo> = emptyList()
    @Volatile var myMood: String = ""
    @Volatile var myMoodUntil: Long = 0L
    @Volatile var friends: List<FriendGeo> = emptyList()
    @Volatile var navTarget: NavTarget? = null
    @Volatile var ambientTheme: VrTheme? = null
    @Volatile var compassHeading: Float? = null

    @Volatile var eqLevels: FloatArray? = null
    @Volatile var eqObjectId: Long? = null

    @Volatile var sensorRotation: FloatArray? = null

    /** Geo fixes waiting for the renderer; capped at the 20 newest. */
    internal val fixes = ConcurrentLinkedQueue<GeoFix>()

    /**
     * ArRenderer receives this during construction, so every property declared below this line
     * still holds its JVM default while the ArRenderer constructor runs.
     */
    val renderer = ArRenderer(this)

    @Volatile var effect: FxKind? = null
        set(v) {
            field = v
            _state.update { it.copy(effect = v) }
        }
    @Volatile var boundaryTick = 0
    @Volatile var cardboard: Boolean = false
        set(v) {
            field = v
            _state.update { it.copy(cardboard = v) }
        }
    @Volatile var glasses: Boolean = false
        set(v) {
            field = v
            _state.update { it.copy(glasses = v) }
        }
    @Volatile var glassesSbs = false
    /** Hardware key handler; returns true when the key was consumed. */
    @Volatile var keyHandler: ((Int) -> Boolean)? = null

    @Volatile var lensGrid = false
    @Volatile var listenerYaw = 0f

    /**
     * Clears repaintTheme first so an override never outlives a world change. The index from
     * nextWorld is mapped back to an entry, and a null index leaves no world selected. Each setter
     * updates the state, so collectors may see two emissions.
     */
    fun cycleWorld(dir: Int): VrTheme? {
        val all = VrTheme.entries
        val next = GlassesMath.nextWorld(vrTheme?.ordinal, all.size, dir)
        repaintTheme = null; vrTheme = next?.let { all[it] }
        return vrTheme
    }

    fun cycleEffect(): FxKind? {
        // After a pipeline failure, returns null and leaves the current effect untouched.
        if (fxFailed) return null
        val all = FxKind.entries
        effect = GlassesMath.nextEffect(effect?.ordinal, all.size)?.let { all[it] }
        return effect
    }
    fun send(c: ArCommand) { commands.add(c) }
    /**
     * Adds first, then evicts from the head until at most 20 remain; for example, the 21st fix
     * evicts the oldest one.
     */
    fun pushFix(f: GeoFix) { fixes.add(f); while (fixes.size > 20) fixes.poll() }

    fun attachSession(s: Session, depth: Boolean) {
        session = s
        depthEnabled = depth
        _state.update { it.copy(sessionReady = true, depthSupported = depth) }
    }

    fun detachSession() {
        session = null
        // StateFlow.update may rerun this lambda under contention; it reads the current fields
        // each time.
        _state.update {
            // fresh state that keeps only the user's display choices
            ArUiState(
                vrTheme = vrTheme, repaintTheme = repaintTheme, effect = effect,
                cardboard = cardboard, lensCorrection = lensCorrection, glasses = glasses,
                glassesDisplay = it.glassesDisplay,
            )
        }
    }

    /**
     * The transform may run more than once if another thread updates concurrently, so it should
     * not have side effects.
     */
    internal fun update(f: (ArUiState) -> ArUiState) = _state.update(f)

    internal fun emit(e: ArEvent) { _events.tryEmit(e) }

    internal fun setGlassesDisplay(d: GlassesDisplay?) = _state.update { it.copy(glassesDisplay = d) }

    companion object {
        /**
         * IPD bounds are in metres; the default of 0.064 lies exactly midway between 0.052 and
         * 0.076.
         */
        const val MIN_IPD = 0.052f
        const val MAX_IPD = 0.076f
        const val DEFAULT_GLASSES_FOV = 42f
        const val DEFAULT_IPD = 0.064f
    }
}
