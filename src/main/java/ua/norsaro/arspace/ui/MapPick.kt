/*
 * Four choices a map pick can be: move a given UserMark or BoardPost, NewMark, or SetHere.
 */
package ua.norsaro.arspace.ui

import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.UserMark

/** Що обирає користувач на мапі. */
sealed interface MapPick {
    data class MoveMark(val mark: UserMark) : MapPick
    data class MovePost(val post: BoardPost) : MapPick
    data object NewMark : MapPick
    data object SetHere : MapPick
}
