package ua.norsaro.arspace.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Місце телефону з GPS і мережі (LocationManager), лише з тих джерел, які дозволив користувач.
 */
class LocationTracker(context: Context) {

    private val app = context.applicationContext
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _location = MutableStateFlow<Location?>(null)
    /** Останній фікс; кешований фікс теж тут, тому свіжість перевіряють окремо. */
    val location: StateFlow<Location?> = _location

    @Volatile private var running = false

    private val listener = LocationListener { offer(it) }

    /** Starts updates unless they already run, e.g. on every resume. */
    fun ensureRunning() { if (!running) start() }

    /**
     * Registers for GPS and network fixes. GPS needs the precise permission, the network either one;
     * without any permission nothing starts, and a later call tries again.
     */
    @SuppressLint("MissingPermission")
    fun start() {
        val providers = buildList {
            if (preciseAllowed()) add(LocationManager.GPS_PROVIDER)
            if (granted(Manifest.permission.ACCESS_COARSE_LOCATION) || preciseAllowed()) add(LocationManager.NETWORK_PROVIDER)
        }.filter { it in lm.allProviders }
        lm.removeUpdates(listener)
        running = false
        for (p in providers) {
            // A provider that is missing or refused is skipped; the other one may still work.
            runCatching {
                lm.getLastKnownLocation(p)?.let { offer(it) }
                lm.requestLocationUpdates(p, 1_000L, 0f, listener, Looper.getMainLooper())
                running = true
            }
        }
    }

    fun stop() {
        lm.removeUpdates(listener)
        running = false
    }

    /** The last fix if it is at most 30 s old, else null. */
    fun fresh(): Location? = _location.value?.takeIf {
        isFresh(it.elapsedRealtimeNanos, SystemClock.elapsedRealtimeNanos(), FRESH_MS)
    }

    fun preciseAllowed(): Boolean = granted(Manifest.permission.ACCESS_FINE_LOCATION)

    private fun granted(p: String) = ContextCompat.checkSelfPermission(app, p) == PackageManager.PERMISSION_GRANTED

    // An older fix is dropped. A newer one replaces the current one unless the current one is
    // under 10 s older and more accurate, so a rough network fix does not push aside a good GPS fix.
    private fun offer(loc: Location) {
        val cur = _location.value
        if (cur != null) {
            val dt = loc.elapsedRealtimeNanos - cur.elapsedRealtimeNanos
            if (dt < 0) return
            if (dt < 10_000_000_000L && cur.hasAccuracy() && (!loc.hasAccuracy() || loc.accuracy > cur.accuracy)) return
        }
        _location.value = loc
    }

    companion object {
        private const val FRESH_MS = 30_000L

        /** True when a fix taken at [fixNanos] (elapsed-realtime clock) is at most [maxAgeMs] old at [nowNanos]. */
        fun isFresh(fixNanos: Long, nowNanos: Long, maxAgeMs: Long): Boolean =
            nowNanos - fixNanos <= maxAgeMs * 1_000_000L
    }
}
