/*
 * Builds a column-major view matrix from a starting camera pose and the change in a sensor's
 * rotation between two readings.
 */
package ua.norsaro.arspace.ar

object DarkPose {
  /** view = инверсия позы с поворотом C * S0ᵀ * S_now и переносом камеры C. mat4 col-major. */
  fun viewMatrix(
    camToWorld0: FloatArray,
    sensor0: FloatArray,
    sensorNow: FloatArray,
    rot: FloatArray,
    outView: FloatArray,
  ) {
    // rot = C * S0ᵀ * S_now (3×3, построчно)
    for (i in 0..2) for (j in 0..2) {
      // rot[i][j] = Σ C[i][k]·(S0ᵀ·S_now)[k][j], with C read column-major and the sensor matrices
      // read row-major.
      var sum = 0f
      for (k in 0..2) {
        var rk = 0f
        for (l in 0..2) rk += sensor0[l * 3 + k] * sensorNow[l * 3 + j]
        sum += camToWorld0[k * 4 + i] * rk
      }
      rot[i * 3 + j] = sum
    }
    val tx = camToWorld0[12]; val ty = camToWorld0[13]; val tz = camToWorld0[14]
    // Writing rot's rows into columns transposes it, which inverts the rotation; the translation
    // is -rotᵀ·t, with t taken from the starting pose.
    outView[0] = rot[0]; outView[1] = rot[1]; outView[2] = rot[2]; outView[3] = 0f
    outView[4] = rot[3]; outView[5] = rot[4]; outView[6] = rot[5]; outView[7] = 0f
    outView[8] = rot[6]; outView[9] = rot[7]; outView[10] = rot[8]; outView[11] = 0f
    outView[12] = -(rot[0] * tx + rot[3] * ty + rot[6] * tz)
    outView[13] = -(rot[1] * tx + rot[4] * ty + rot[7] * tz)
    outView[14] = -(rot[2] * tx + rot[5] * ty + rot[8] * tz)
    outView[15] = 1f
  }
}
