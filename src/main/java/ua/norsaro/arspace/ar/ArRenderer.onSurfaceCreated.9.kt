package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.LensDistortion

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class LensDistortionCreateRef(private val receiver: LensDistortion) : () -> Unit {
  override fun invoke() { receiver.create() }
}
