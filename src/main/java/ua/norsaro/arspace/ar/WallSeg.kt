package ua.norsaro.arspace.ar

/** Стіна — відрізок на площині (x, z). */
data class WallSeg(val x1: Float, val z1: Float, val x2: Float, val z2: Float)
