/*
 * Adds p as a friend by id, reloads the community list, then returns the add call's result text.
 */
package ua.norsaro.arspace.ui

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.Person

internal suspend fun addFriendByIdAndLoad(app: AppState, p: Person, pioneerSortDelegate: MutableState<Boolean>): String {
    val result = app.social.addFriendById(p.id)
    // Reload runs only after the add, reading the sort flag's current value.
    app.social.loadCommunity(pioneerSortDelegate.value)
    return result
}
