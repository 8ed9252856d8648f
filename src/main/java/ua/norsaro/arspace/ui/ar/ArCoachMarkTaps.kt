package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
suspend fun PointerInputScope.detectCoachMarkTaps() {
    detectTapGestures(onTap = { })
}
