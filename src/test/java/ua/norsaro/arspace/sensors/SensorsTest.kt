/*
 * Checks LocationTracker and HeadingProvider against Robolectric's shadow location and sensor
 * services. The cases are a GPS fix reaching location and then going stale, coarse-only permission
 * receiving no GPS fix, and a rotation vector turning into a camera heading. Each test grants
 * permissions or adds a sensor before creating the object. It then pushes an event and idles the
 * main looper so the callbacks run.
 */
package ua.norsaro.arspace.sensors

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SensorsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so each use fetches the service from the application again.
     */
    private val lm get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * The fix is stamped with the current elapsed-realtime and wall-clock times, so its age starts
     * at zero.
     */
    private fun gpsFix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 50.45; longitude = 30.52; accuracy = 6f
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos(); time = System.currentTimeMillis()
    }

    @Test fun gpsFixReachesLocationAndGoesStale() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val t = LocationTracker(app)
        t.ensureRunning()
        shadowOf(lm).simulateLocation(gpsFix())
        // Location callbacks run on the main looper, so idling it delivers the simulated fix.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(50.45, t.location.value!!.latitude, 1e-9)
        assertNotNull(t.fresh())
        // After the looper clock moves 31 s, fresh() returns null while location still holds the
        // last fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        assertNull(t.fresh())
        assertNotNull(t.location.value)
    }

    @Test fun coarseOnlyGetsNoGps() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val t = LocationTracker(app)
        // This calls start() instead of ensureRunning(). With only coarse permission, the
        // simulated GPS fix never reaches location.
        t.start()
        shadowOf(lm).simulateLocation(gpsFix())
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(t.preciseAllowed())
        assertNull(t.location.value)
    }

    @Test fun rotationVectorGivesHeadingOfTheCamera() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The shadow SensorManager has no rotation-vector sensor until one is added, and it must
        // be added before start() so HeadingProvider can find it.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)
        val h = HeadingProvider(app)
        var rotation: FloatArray? = null
        // onRotation receives nine values, the size of a 3×3 rotation matrix.
        h.onRotation = { rotation = it }
        h.start()
        // Phone held upright, camera facing east.
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0.5f, -0.5f, -0.5f, 0.5f)).build()
        )
        // The heading follows the camera's axis, so the upright pose facing east reads 90° within
        // 0.5°.
        assertEquals(90f, h.heading.value!!, 0.5f)
        assertEquals(9, rotation!!.size)
    }
}
