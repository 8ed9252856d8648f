package ua.norsaro.arspace.ui.ar

import androidx.compose.ui.graphics.Color

/** Попередньо підготовлена хмара 3D-об'єкта: точки + кольори. */
private class PreparedCloud(val x: FloatArray, val y: FloatArray, val z: FloatArray, val c: Array<Color>)
