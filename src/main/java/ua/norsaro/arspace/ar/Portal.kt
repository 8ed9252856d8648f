package ua.norsaro.arspace.ar

import com.google.ar.core.Anchor
import ua.norsaro.arspace.ar.gl.VrTheme

/** Anchored portal with a VR theme and orientation. */
internal class Portal(val anchor: Anchor, val theme: VrTheme, val yaw: Float) {
    var side = 0
}
