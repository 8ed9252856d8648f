/*
 * Turns a per-item key function into one that takes a list index.
 */
package ua.norsaro.arspace.ui.ar

private class KeyOfItem(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
