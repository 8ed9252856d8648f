/*
 * Comparator that orders window markers by descending depth; markers with equal depths compare as
 * zero.
 */
package ua.norsaro.arspace.ui.ar

import ua.norsaro.arspace.ar.WindowMarker

internal class DepthDescendingComparator : java.util.Comparator<WindowMarker> {
    override fun compare(a: WindowMarker, b: WindowMarker): Int = compareValues(b.depth, a.depth) // far first
}
