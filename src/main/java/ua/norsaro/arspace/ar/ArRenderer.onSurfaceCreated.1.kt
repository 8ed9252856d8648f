package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.BackgroundRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class BackgroundCreateRef(private val receiver: BackgroundRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
