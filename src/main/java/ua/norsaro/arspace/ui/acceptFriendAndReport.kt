/*
 * Accepts p's friend request through app.social and returns a message naming p as a friend.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.Person

internal suspend fun acceptFriendAndReport(app: AppState, p: Person): String {
    app.social.acceptFriend(p.id)
    return "Тепер ви друзі з ${p.name}!"
}
