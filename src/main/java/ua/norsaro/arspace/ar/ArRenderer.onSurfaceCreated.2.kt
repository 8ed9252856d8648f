package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.PointRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class PointCreateRef(private val receiver: PointRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
