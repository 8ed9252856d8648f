/*
 * Turns a per-item content-type function into one that takes a list index.
 */
package ua.norsaro.arspace.ui.ar

private class ContentTypeOfItem(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
