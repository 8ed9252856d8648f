package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.LineRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class LineCreateRef(private val receiver: LineRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
