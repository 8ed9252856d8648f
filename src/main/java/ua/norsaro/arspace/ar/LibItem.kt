/*
 * Library entry metadata; its HoloModel geometry is produced only when build is invoked.
 */
package ua.norsaro.arspace.ar

class LibItem(
    val id: String,
    val title: String,
    val emoji: String,
    val category: String,
    val height: Float,
    val lineColor: Int,
    val anim: Anim = Anim.NONE,
    internal val build: () -> HoloModel,
)
