/*
 * Enumerates the eight kinds that ObjInfo.kind can take.
 */
package ua.norsaro.arspace.ar

enum class ObjKind { SCAN, HISTORIC, TAG, DRAWING, MODEL, POST, WINDOW, CLOUD }
