/*
 * Hosts the Compose UI and manages the ARCore session along with key routing. ensureArSession
 * checks availability, camera permission and install status, then builds and configures a Session
 * and hands it to appState.ar. It reports each outcome through the observable arStatus, and
 * releaseArSession undoes the setup. onResume calls it only while wantAr is set, and retryAr
 * restarts it after a failure. dispatchKeyEvent lets appState.ar.keyHandler claim fresh key
 * presses and records the claimed codes in glassesKeys, so their repeats and releases are consumed
 * as well.
 */
package ua.norsaro.arspace

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import java.util.HashSet
import ua.norsaro.arspace.ui.AppRoot
import ua.norsaro.arspace.ui.theme.ArSpaceTheme

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so any UI reading it recomposes whenever one of the paths below assigns a new
     * status; only this class can write it.
     */
    var arStatus by mutableStateOf<ArStatus>(ArStatus.Idle)
        private set

    /**
     * Set once requestInstall returns INSTALL_REQUESTED, so the next call passes false and does
     * not prompt again; retryAr clears it.
     */
    private var installRequested = false
    /**
     * Non-null only after configure and attachSession both succeeded; releaseArSession and the
     * inner catch in ensureArSession set it back to null.
     */
    private var session: Session? = null

    /** Флаг: пользователь хочет AR-режим. */
    @JvmField var wantAr = false

    fun setWantAr(on: Boolean) { wantAr = on }

    /**
     * Runs the delayed availability re-check on the main thread; onDestroy drops its pending
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Кнопки, нажатие которых принял обработчик экрана: их повторы и отпускание
     * гасим, чтобы они не ушли дальше.
     */
    private val glassesKeys = HashSet<Int>()

    /**
     * Only a first press (repeatCount 0) goes to the handler. Repeats and releases are consumed
     * only for codes it claimed, and everything else goes to super.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val h = appState.ar.keyHandler
        val code = event.keyCode
        if (h != null) {
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount > 0) {
                        if (glassesKeys.contains(code)) return true
                    } else if (h(code)) {
                        glassesKeys.add(code); return true
                    }
                }
                KeyEvent.ACTION_UP -> {
                    if (glassesKeys.remove(code)) return true
                }
            }
        } else {
            // With no handler, releases of codes claimed earlier are still consumed, so the
            // matching ACTION_UP never reaches super without its ACTION_DOWN.
            if (glassesKeys.isNotEmpty() && event.action == KeyEvent.ACTION_UP) {
                if (glassesKeys.remove(code)) return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ArSpaceTheme {
                AppRoot(this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Локацию запускаем всегда; AR-сессию — только если она нужна.
        appState.location.ensureRunning()
        if (wantAr) ensureArSession()
    }

    fun hasCamera(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    fun ensureArSession() {
        // повторный вход в AR — переиспользуем уже живую сессию
        session?.let { arStatus = ArStatus.Ready(it); return }

        // A throwing availability check becomes null and is reported as unsupported.
        val availability = runCatching { ArCoreApk.getInstance().checkAvailability(this) }.getOrNull()
        if (availability == null || availability.isUnsupported) {
            arStatus = ArStatus.Unsupported
            return
        }
        // The answer is not known yet, so the check repeats every 400 ms until it settles, wantAr
        // is cleared or a session exists.
        if (availability.isTransient) {
            arStatus = ArStatus.Idle
            handler.postDelayed({
                if (wantAr && session == null) ensureArSession()
            }, 400)
            return
        }
        // Only reports the missing permission; asking for it is left to whoever observes arStatus.
        if (!hasCamera()) {
            arStatus = ArStatus.NeedsPermission
            return
        }

        try {
            // true on the first call lets ARCore prompt the user; after the prompt, false keeps it
            // from prompting a second time.
            when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                    installRequested = true
                    arStatus = ArStatus.Installing
                    return
                }
                ArCoreApk.InstallStatus.INSTALLED -> Unit
            }

            val s = Session(this)
            // If configure or attachSession throws, the session is unset and closed before the
            // exception reaches the outer handlers, so a half-built session is never kept.
            try {
                // Глубину включаем, только если устройство её поддерживает.
                val depthSupported = s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
                s.configure(Config(s).apply {
                    updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                    planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                    focusMode = Config.FocusMode.AUTO
                    lightEstimationMode = Config.LightEstimationMode.DISABLED
                    instantPlacementMode = Config.InstantPlacementMode.LOCAL_Y_UP
                    depthMode = if (depthSupported) Config.DepthMode.AUTOMATIC
                                else Config.DepthMode.DISABLED
                })
                session = s
                appState.ar.attachSession(s, depth = depthSupported)
            } catch (e: Exception) {
                // session is assigned before attachSession, so it may already point to s here.
                if (session === s) session = null
                runCatching { s.close() }
                throw e
            }
            // Ready is published only after configuration and attachment both succeeded.
            arStatus = ArStatus.Ready(s)
        } catch (e: UnavailableUserDeclinedInstallationException) {
            arStatus = ArStatus.Failed("Для AR-режиму потрібні «Сервіси Google Play для AR». Встановіть їх і поверніться.")
        } catch (e: UnavailableDeviceNotCompatibleException) {
            arStatus = ArStatus.Unsupported
        } catch (e: UnavailableArcoreNotInstalledException) {
            arStatus = ArStatus.Failed("Встановіть «Сервіси Google Play для AR» з Google Play.")
        } catch (e: UnavailableApkTooOldException) {
            arStatus = ArStatus.Failed("Оновіть «Сервіси Google Play для AR» у Google Play.")
        } catch (e: UnavailableSdkTooOldException) {
            arStatus = ArStatus.Failed("Оновіть застосунок AR-простір.")
        } catch (e: Exception) {
            // Any other failure is logged and shown with its message, or with the exception class
            // name when there is no message.
            Log.e("MainActivity", "AR session error", e)
            arStatus = ArStatus.Failed("Не вдалося запустити AR: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Returns false when there is no session, when Config.FlashMode or the wanted constant is
     * missing, or when reflection or configure throws. Otherwise it changes the current config and
     * applies it again.
     */
    fun setArTorch(on: Boolean): Boolean {
        val s = session ?: return false
        return runCatching {
            val config = s.config
            // Режим вспышки ищем по имени через рефлексию.
            val flashModeClass = Class.forName("com.google.ar.core.Config\$FlashMode")
            val wanted = if (on) "TORCH" else "OFF"
            // This return false leaves setArTorch itself, because runCatching is inline.
            val mode = (flashModeClass.enumConstants ?: return false)
                .firstOrNull { (it as Enum<*>).name == wanted }
                ?: return false
            Config::class.java.getMethod("setFlashMode", flashModeClass).invoke(config, mode)
            s.configure(config)
            true
        }.getOrElse {
            Log.w("MainActivity", "torch", it)
            false
        }
    }

    fun retryAr() {
        // Clearing the flag lets requestInstall prompt again on this attempt.
        installRequested = false
        arStatus = ArStatus.Idle
        ensureArSession()
    }

    override fun onDestroy() {
        // Drops pending re-checks so a delayed ensureArSession cannot run after destruction.
        handler.removeCallbacksAndMessages(null)

        super.onDestroy()
        releaseArSession()
    }

    /** Leaving AR: the next ensureArSession starts from a fresh session. */
    fun releaseArSession() {
        // Сначала отвязываем сессию, потом закрываем её.
        session?.let {
            appState.ar.detachSession()
            // A failing close is ignored; the field and status below are reset either way.
            runCatching { it.close() }
        }
        session = null
        arStatus = ArStatus.Idle
    }
}
