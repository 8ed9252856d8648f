/*
 * Click handler that, when invoked, sets the shared selection state to the id of its Nearby.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState

private class SelectNearbyClick(
    private val nearby: Nearby,
    private val selected: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = nearby.id
    }
}
