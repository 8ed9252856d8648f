package ua.norsaro.arspace.ar.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.util.Log
import android.view.Surface

/**
 * A second GL output surface backed by a [Surface] for the glasses display.
 * The UI thread calls [attach]/[detachAndWait]/[releaseNow]; the GL thread calls
 * [poll] (rebind if the surface or GL context changed) and [begin]/[end] (make this
 * surface current with the main context, render, swap and restore).
 *
 * All EGL work happens on the GL thread; the UI thread only flips flags and waits
 * behind a lock for the GL thread to actually release the EGL surface.
 */
class GlassesOutput {
    private val lock = Object()

    @Volatile var attached = false        ; private set
    @Volatile private var changed = false // pending attach/detach, drained on the GL thread
    @Volatile private var drawing = false // a render is in flight on the GL thread
    /**
     * Set only by attach(null), so a detach still tears down when pending already equals the bound
     * surface.
     */
    private var detached = false          // the in-flight change is a detach

    private var surface: Surface? = null  // what's actually bound now (owned by egl)
    private var pending: Surface? = null  // what we want bound
    private var pendingW = 0
    private var pendingH = 0
    var width = 0                         // last value applied
        private set
    var height = 0
        private set

    private var egl = EGL14.EGL_NO_SURFACE
    private var dpy = EGL14.EGL_NO_DISPLAY
    private var gen = -1                  // GL context generation egl was created against

    // previous-context state, saved/restored around the draw so the main pass is untouched
    private var prevDraw = EGL14.EGL_NO_SURFACE
    private var prevRead = EGL14.EGL_NO_SURFACE
    private var ctx = EGL14.EGL_NO_CONTEXT

    /** UI thread: the output surface (or null to detach) with its size. */
    fun attach(s: Surface?, w: Int, h: Int) {
        synchronized(lock) {
            if (s == null) detached = true     // explicit teardown
            pending = s; pendingW = w; pendingH = h; changed = true
            // A zero or negative size counts as not attached even with a non-null surface.
            attached = s != null && w > 0 && h > 0
        }
    }

    /** Request detach and wait until the GL thread has released the surface.
     *  Bounded by [timeoutMs]. */
    fun detachAndWait(timeoutMs: Long) {
        attach(null, 0, 0)
        val deadline = System.currentTimeMillis() + timeoutMs
        synchronized(lock) {
            // If there is no in-flight draw and the GL loop last polled more than
            // GL_IDLE_NS ago, nothing will drain the change: clear inline and skip the wait.
            val gone = !drawing && (System.nanoTime() - lastPollNs) > GL_IDLE_NS
            if (gone) {
                destroyEgl(); surface = null; detached = false; changed = false
                return
            }
            // Ends when sync() or releaseNow() clears surface, or at the deadline; after a timeout
            // it returns with the surface possibly still bound.
            while (surface != null) {           // GL thread clears this in sync()
                val rem = deadline - System.currentTimeMillis()
                if (rem <= 0) break
                // wait() releases the lock so the GL thread can enter sync(); the loop re-checks
                // surface after any wakeup.
                try { lock.wait(rem) } catch (_: Throwable) {}
            }
        }
    }

    @Volatile private var lastPollNs = 0L

    /** Tear down inline, right now (no wait), then notify any waiter. */
    fun releaseNow() {
        synchronized(lock) {
            // changed stays true so the next sync() re-reads pending and rebuilds if a valid
            // surface is still pending.
            destroyEgl(); surface = null; detached = false; changed = true
            lock.notifyAll()
        }
    }

    /** GL thread: release/create as needed when a change is pending. */
    fun poll(glGen: Int) {
        // Stamped on every loop pass, so detachAndWait() can tell a live GL loop from a stopped
        // one.
        lastPollNs = System.nanoTime()
        if (changed) sync(glGen)
    }

    /** GL thread: sync the surface to the current GL context. Returns true if we have
     *  a bound surface to render into. */
    fun begin(glGen: Int): Boolean {
        lastPollNs = System.nanoTime()
        // Set before sync() so a concurrent detachAndWait() waits rather than destroying the
        // surface inline mid-render.
        drawing = true
        sync(glGen)
        // On false the caller must skip rendering and not call end().
        if (egl == EGL14.EGL_NO_SURFACE) { drawing = false; return false }
        // snapshot the context and surfaces currently bound, then make our surface
        // current with that same context; end() restores the snapshot.
        ctx = EGL14.eglGetCurrentContext()
        prevDraw = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        prevRead = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        // After a failure egl is gone and stays unbound until another attach or releaseNow() marks
        // a change.
        if (ctx == EGL14.EGL_NO_CONTEXT || !EGL14.eglMakeCurrent(dpy, egl, egl, ctx)) {
            Log.w(TAG, "eglMakeCurrent(glasses) failed: 0x${Integer.toHexString(EGL14.eglGetError())}")
            synchronized(lock) { destroyEgl() }; drawing = false; return false
        }
        return true
    }

    /** GL thread, after rendering into this output: swap and restore. */
    fun end() {
        val ok = EGL14.eglSwapBuffers(dpy, egl)
        if (!ok) {
            val err = EGL14.eglGetError()
            Log.w(TAG, "eglSwapBuffers(glasses): 0x${Integer.toHexString(err)}")
            when (err) {
                // Other errors keep the surface and fall through to the normal restore.
                EGL14.EGL_BAD_SURFACE, EGL14.EGL_BAD_NATIVE_WINDOW -> {
                    // surface died: restore the main context, then throw the orphaned
                    // EGLSurface away here on the GL thread.
                    EGL14.eglMakeCurrent(dpy, prevDraw, prevRead, ctx)
                    synchronized(lock) { destroyEgl() }
                    drawing = false
                    return
                }
            }
        }
        // restore the main pass context for the rest of the frame
        EGL14.eglMakeCurrent(dpy, prevDraw, prevRead, ctx)
        drawing = false
    }

    // GL thread only. Drains a pending attach/detach and (re)creates the EGL surface.
    private fun sync(glGen: Int) {
        synchronized(lock) {
            // GL context was (re)built behind us — our surface is gone, rebuild
            if (gen != glGen && egl != EGL14.EGL_NO_SURFACE) { destroyEgl(); changed = true }
            if (!changed) return
            changed = false
            val s = pending
            // Same surface and no detach keeps the existing EGL surface; only the size is updated.
            if (s != surface || detached) { destroyEgl(); surface = s; detached = false }
            width = pendingW; height = pendingH
            // An invalid or zero-sized surface is recorded but left unbound until the next pending
            // change.
            if (s != null && egl == EGL14.EGL_NO_SURFACE && width > 0 && height > 0 && s.isValid) {
                egl = create(s); gen = glGen
            }
            lock.notifyAll()                    // wake a detach waiter
        }
    }

    // GL thread. Create a window surface on the glasses Surface, then immediately
    // rebind the previous surfaces so the current context stays consistent.
    private fun create(s: Surface): EGLSurface {
        // Kept for later swap and destroy calls, which run without re-querying the display.
        dpy = EGL14.eglGetCurrentDisplay()
        val c = EGL14.eglGetCurrentContext()
        if (dpy == EGL14.EGL_NO_DISPLAY || c == EGL14.EGL_NO_CONTEXT) return EGL14.EGL_NO_SURFACE

        // pick the EGLConfig with the same EGL_CONFIG_ID as the current context
        val cfgAttrib = IntArray(1); EGL14.eglQueryContext(dpy, c, EGL14.EGL_CONFIG_ID, cfgAttrib, 0)
        val configs = arrayOfNulls<EGLConfig>(1); val num = IntArray(1)
        val cfgAttribs = intArrayOf(EGL14.EGL_CONFIG_ID, cfgAttrib[0], EGL14.EGL_NONE)
        if (!EGL14.eglChooseConfig(dpy, cfgAttribs, 0, configs, 0, 1, num, 0) || num[0] < 1 || configs[0] == null) {
            Log.w(TAG, "no EGL config for glasses"); return EGL14.EGL_NO_SURFACE
        }
        val surf = runCatching {
            EGL14.eglCreateWindowSurface(dpy, configs[0], s, intArrayOf(EGL14.EGL_NONE), 0)
        }.getOrNull()
        if (surf == null || surf == EGL14.EGL_NO_SURFACE) {
            Log.w(TAG, "eglCreateWindowSurface(glasses): 0x${Integer.toHexString(EGL14.eglGetError())}")
            return EGL14.EGL_NO_SURFACE
        }
        val od = EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW)
        val orr = EGL14.eglGetCurrentSurface(EGL14.EGL_READ)
        // bind once, set this surface's swap interval to 0, then rebind the previous surfaces.
        if (EGL14.eglMakeCurrent(dpy, surf, surf, c)) {
            // The swap interval applies to the surface current at the call, hence the temporary
            // bind; 0 keeps eglSwapBuffers from waiting on the glasses' vsync.
            EGL14.eglSwapInterval(dpy, 0)
            EGL14.eglMakeCurrent(dpy, od, orr, c)
        }
        return surf
    }

    // GL thread only.
    private fun destroyEgl() {
        if (egl != EGL14.EGL_NO_SURFACE) {
            // Errors are swallowed; egl is reset either way so it is never destroyed twice.
            try { EGL14.eglDestroySurface(dpy, egl) } catch (_: Throwable) {}
        }
        egl = EGL14.EGL_NO_SURFACE
    }

    private companion object {
        const val TAG = "GlassesOutput"
        // longer than this since the last poll means the GL loop has stopped
        const val GL_IDLE_NS = 250_000_000L
    }
}
