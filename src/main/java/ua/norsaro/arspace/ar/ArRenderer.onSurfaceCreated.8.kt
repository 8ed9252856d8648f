package ua.norsaro.arspace.ar

import ua.norsaro.arspace.ar.gl.AvatarRenderer

/**
 * Wraps create() as a () -> Unit so it can be passed as a plain callback.
 */
internal class AvatarCreateRef(private val receiver: AvatarRenderer) : () -> Unit {
  override fun invoke() { receiver.create() }
}
