/*
 * Lists the possible AR availability states; only Ready carries an ARCore Session, and only Failed
 * carries a message.
 */
package ua.norsaro.arspace

import com.google.ar.core.Session

/** AR availability state. */
sealed interface ArStatus {
    data object Idle : ArStatus
    data object Installing : ArStatus
    data object NeedsPermission : ArStatus
    data class Ready(val session: Session) : ArStatus
    data object Unsupported : ArStatus
    data class Failed(val message: String) : ArStatus
}
