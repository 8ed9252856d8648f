/*
 * Groups scan metadata: identity, a created Long, point count and three Float dimensions.
 */
package ua.norsaro.arspace.data

data class ScanMeta(
    val id: String,
    val name: String,
    val created: Long,
    val points: Int,
    val width: Float,
    val height: Float,
    val depth: Float
)
