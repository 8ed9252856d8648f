package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.VrWorld

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class VrWorldCreateRef(private val receiver: VrWorld) : () -> Unit {
  override fun invoke() { receiver.create() }
}
