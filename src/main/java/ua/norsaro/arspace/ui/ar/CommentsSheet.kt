package ua.norsaro.arspace.ui.ar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.data.BoardComment
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.ui.board.Comments
import ua.norsaro.arspace.ui.theme.Palette

/** Коментарі до допису в AR: список, свій коментар, видалення свого; скарга на допис. */
@Composable
fun CommentsSheet(app: AppState, post: BoardPost, onClose: () -> Unit, onCount: (Int) -> Unit, onReport: () -> Unit) {
    val comments = remember(post.id) { mutableStateOf<List<BoardComment>?>(null) }
    val info = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(post.id) {
        runCatching { app.board.comments(post.id) }
            .onSuccess { comments.value = it }
            .onFailure { info.value = it.message }
    }
    ArSheet("Коментарі · ${postTitle(post)}", onClose) {
        info.value?.let { Text(it, color = Palette.gold, fontSize = 13.sp) }
        Comments(app, post, comments, info, onCount)
        if (!post.mine) ChipFlow { ActionChip("Поскаржитись", Icons.Outlined.Flag, onClick = onReport) }
    }
}
