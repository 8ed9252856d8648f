package ua.norsaro.arspace.ui.ar

import androidx.compose.runtime.snapshots.SnapshotStateMap

import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardPost

// A failed local delete is ignored; the post leaves the board either way.
internal suspend fun deleteLocalPost(boardPosts: SnapshotStateMap<String, BoardPost>, pid: String, app: AppState) {
    // The post leaves boardPosts only after deleteLocal has returned or thrown.
    runCatching { app.board.deleteLocal(pid) }; boardPosts.remove(pid)
}
