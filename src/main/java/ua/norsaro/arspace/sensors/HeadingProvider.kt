package ua.norsaro.arspace.sensors

import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Компас: курс телефону від географічної півночі, з датчика обертання (rotation vector).
 */
class HeadingProvider(context: Context) {

    private val sm = context.applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val sensor: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

    private val _heading = MutableStateFlow<Float?>(null)
    /** Курс у градусах 0..360 за годинниковою стрілкою від півночі; null, поки немає даних. */
    val heading: StateFlow<Float?> = _heading

    /** Receives each new 3×3 rotation matrix (row-major, device to world: east, north, up). */
    @Volatile var onRotation: ((FloatArray) -> Unit)? = null

    /** Magnetic declination at the last known place, added to the magnetic heading. */
    @Volatile private var declination = 0f

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(e: SensorEvent) {
            val r = FloatArray(9)
            SensorManager.getRotationMatrixFromVector(r, e.values)
            onRotation?.invoke(r)
            // The camera's direction (device −Z) while the phone is held up; its top edge (+Y)
            // once it lies flat, when −Z points at the ground. Both agree while the phone tilts
            // about its X axis, so the switch at 45° does not jump.
            val up = r[2] * r[2] + r[5] * r[5] > 0.5f
            val east = if (up) -r[2] else r[1]
            val north = if (up) -r[5] else r[4]
            val deg = Math.toDegrees(Math.atan2(east.toDouble(), north.toDouble())).toFloat() + declination
            _heading.value = (deg % 360f + 360f) % 360f
        }

        override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
    }

    /** Without a rotation-vector sensor the heading stays null. */
    fun start() {
        sensor?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() { sm.unregisterListener(listener) }

    /** Updates the declination for the given place. */
    fun setLocation(lat: Double, lon: Double) {
        declination = GeomagneticField(lat.toFloat(), lon.toFloat(), 0f, System.currentTimeMillis()).declination
    }
}
