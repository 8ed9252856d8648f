// Stand-in for ARCore's com.google.ar.core.PointCloud (ARCore is not served by any registry here):
// the feature points the stand-in device sees on its floor.
package com.google.ar.core

import java.nio.FloatBuffer

class PointCloud internal constructor(data: FloatArray) {
    /** x, y, z, confidence per point, in world coordinates. */
    val points: FloatBuffer = FloatBuffer.wrap(data).asReadOnlyBuffer()

    fun release() {}
}
