/*
 * Click handler that, each time it is invoked, stores its fixed post into the shared open-post
 * state.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.MutableState
import ua.norsaro.arspace.data.BoardPost

private class OpenPostClick(
    private val post: BoardPost,
    private val openPost: MutableState<BoardPost?>,
) : () -> Unit {
    override fun invoke() {
        openPost.value = post
    }
}
