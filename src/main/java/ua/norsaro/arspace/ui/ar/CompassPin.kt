/*
 * Pairs a board post with x and y coordinates and its distanceM value.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.data.BoardPost

data class CompassPin(val post: BoardPost, val x: Float, val y: Float, val distanceM: Double)
