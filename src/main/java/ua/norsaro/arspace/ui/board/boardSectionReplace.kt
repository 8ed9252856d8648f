package ua.norsaro.arspace.ui.board

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.data.BoardPost

/** Puts [post] in the list in place of the entry with its id; the order stays. */
internal fun boardSectionReplace(postsState: MutableState<List<BoardPost>>, post: BoardPost) {
    postsState.value = postsState.value.map { if (it.id == post.id) post else it }
}
