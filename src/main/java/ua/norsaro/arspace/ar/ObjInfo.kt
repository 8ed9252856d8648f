/*
 * Immutable description of a placed object: id, kind and labels, plus optional fields that default
 * to no post, editable, no window, Anim.NONE and not hidden.
 */
package ua.norsaro.arspace.ar

data class ObjInfo(
    val id: Long, val kind: ObjKind, val title: String, val subtitle: String,
    val refId: String?, val holo: Boolean,
    val postId: String? = null,
    val editable: Boolean = true,
    val window: WindowSpec? = null,
    val anim: Anim = Anim.NONE,
    val hidden: Boolean = false,
)
