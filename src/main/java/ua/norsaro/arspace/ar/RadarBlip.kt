/*
 * Holds an object kind with its rightward and forward offsets in metres.
 */
package ua.norsaro.arspace.ar

data class RadarBlip(val rightM: Float, val forwardM: Float, val kind: ObjKind)
