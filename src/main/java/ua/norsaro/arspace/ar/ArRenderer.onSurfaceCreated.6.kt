package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.Repaint

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class RepaintCreateRef(private val receiver: Repaint) : () -> Unit {
  override fun invoke() { receiver.create() }
}
