/*
 * Follows only the first finger down in each gesture and consumes its changes. Its start, every
 * move and its end are reported through the three callbacks.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/** Трекає жест одного пальця: старт, рух і кінець. */
fun Modifier.drawGestures(
    onStart: (Float, Float) -> Unit,
    onMove: (Float, Float) -> Unit,
    onEnd: () -> Unit,
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        val first = awaitFirstDown()
        val pid = first.id
        onStart(first.position.x, first.position.y)
        first.consume()
        while (true) {
            val event = awaitPointerEvent()
            // If the tracked pointer id is absent from an event, the loop ends as though the
            // finger lifted.
            val change = event.changes.firstOrNull { it.id == pid } ?: break
            if (!change.pressed) break
            onMove(change.position.x, change.position.y)
            change.consume()
        }
        // This runs once per gesture after the loop exits, whether the finger lifted or its
        // pointer vanished.
        onEnd()
    }
}
