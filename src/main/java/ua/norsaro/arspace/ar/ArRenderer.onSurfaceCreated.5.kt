package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.EffectsRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class EffectsCreateRef(private val receiver: EffectsRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
