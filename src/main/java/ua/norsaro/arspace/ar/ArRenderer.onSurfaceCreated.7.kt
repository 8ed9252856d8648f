package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.PortalRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class PortalCreateRef(private val receiver: PortalRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
