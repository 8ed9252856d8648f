package ua.norsaro.arspace.ui.board

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.rounded.Navigation
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ar.WindowSpec
import ua.norsaro.arspace.data.BoardComment
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.ui.ar.ActionChip
import ua.norsaro.arspace.ui.ar.ChipFlow
import ua.norsaro.arspace.ui.ar.PostCard
import ua.norsaro.arspace.ui.ar.rememberWindowPhoto
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/**
 * Допис дошки без камери: вміст вікна, подобайка, коментарі, скарга, видалення,
 * «Вести» до нього та переміщення власного на мапі. [onDeleted] отримує повідомлення,
 * коли діалог закривається сам після видалення чи скарги; [onChanged] — коли допис змінився.
 */
@Composable
fun BoardPostDialog(
    app: AppState,
    post: BoardPost,
    onDismiss: () -> Unit,
    onDeleted: (String) -> Unit,
    onMoveOnMap: () -> Unit,
    onChanged: () -> Unit,
    onTrack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val postState = remember(post.id) { mutableStateOf(post) }
    val info = remember { mutableStateOf<String?>(null) }
    val comments = remember(post.id) { mutableStateOf<List<BoardComment>?>(null) }
    var showComments by remember { mutableStateOf(false) }
    val p = postState.value
    val onMessage: (String) -> Unit = { info.value = it }
    // A comment added or deleted updates the count on the card.
    val onCount: (Int) -> Unit = { n -> postState.value = postState.value.copy(comments = n); onChanged() }

    LaunchedEffect(showComments) {
        if (showComments && comments.value == null) {
            runCatching { app.board.comments(p.id) }
                .onSuccess { comments.value = it }
                .onFailure { if (it is CancellationException) throw it; info.value = it.message }
        }
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxWidth().heightIn(max = 640.dp).verticalScroll(rememberScrollState())) {
            PostCard(
                p,
                onLike = { scope.launch { toggleBoardPostLike(app, postState, onMessage); onChanged() } },
                onComments = { showComments = !showComments },
                onReport = {
                    scope.launch {
                        reportBoardPost(app, postState, onMessage) { onDeleted(info.value.orEmpty()); onDismiss() }
                    }
                },
                onDelete = {
                    scope.launch {
                        deleteBoardPost(app, postState, onMessage, { onDeleted(info.value.orEmpty()); onChanged() }, onDismiss)
                    }
                },
                onClose = onDismiss,
                onHideAuthor = if (p.authorId.isBlank()) null else {
                    { app.repo.hideAuthor(p.authorId, p.authorName); onChanged(); onDismiss() }
                },
            )
            Column(
                Modifier.padding(horizontal = 12.dp).fillMaxWidth()
                    .glass(RoundedCornerShape(24.dp)).padding(16.dp),
            ) {
                WindowContent(p)
                ChipFlow {
                    ActionChip("Вести", Icons.Rounded.Navigation, active = true, activeColor = Palette.green) {
                        onTrack(); onDismiss()
                    }
                    if (p.mine) ActionChip("Перемістити на мапі", Icons.Outlined.Map) { onMoveOnMap(); onDismiss() }
                }
                info.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = Palette.gold, fontSize = 13.sp)
                }
                if (showComments) Comments(app, postState.value, comments, info, onCount)
            }
        }
    }
}

/** Напис, фото й медіа вікна; для інших дописів — нічого. */
@Composable
private fun WindowContent(p: BoardPost) {
    val w = (if (p.isWindow) WindowSpec.fromGeometry(p.geometry) else null) ?: return
    val uri = LocalUriHandler.current
    if (w.title.isNotBlank()) Text(w.title, color = Color.White, fontSize = 16.sp)
    if (w.text.isNotBlank()) Text(w.text, color = Color.White.copy(0.9f), fontSize = 14.sp)
    rememberWindowPhoto(w.photo)?.let {
        Image(
            it.asImageBitmap(), null,
            Modifier.fillMaxWidth().heightIn(max = 280.dp).padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Fit,
        )
    }
    w.media?.let { m ->
        Spacer(Modifier.height(6.dp))
        ActionChip(m.label, Icons.Rounded.PlayArrow, active = true, activeColor = Palette.holo) {
            runCatching { uri.openUri(m.url) }
        }
    }
    Spacer(Modifier.height(10.dp))
}

@Composable
internal fun Comments(
    app: AppState,
    post: BoardPost,
    comments: androidx.compose.runtime.MutableState<List<BoardComment>?>,
    info: androidx.compose.runtime.MutableState<String?>,
    onCount: (Int) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val name = remember { mutableStateOf(app.board.suggestedName().ifBlank { "Гість" }) }
    val busy = remember { mutableStateOf(false) }
    Spacer(Modifier.height(10.dp))
    val list = comments.value
    when {
        list == null -> Text("Завантажуємо коментарі…", color = Color.White.copy(0.6f), fontSize = 12.sp)
        list.isEmpty() -> Text("Коментарів ще немає", color = Color.White.copy(0.6f), fontSize = 12.sp)
    }
    list.orEmpty().forEach { c ->
        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "${c.authorEmoji} ${c.authorName}: ${c.text}",
                Modifier.weight(1f), color = Color.White, fontSize = 13.sp,
            )
            if (c.mine) Text(
                "✕", color = Color.White.copy(0.6f), fontSize = 14.sp,
                modifier = Modifier.clickable {
                    scope.launch { DeleteCommentAction(app, c, onCount, comments, info).execute() }
                }.padding(horizontal = 8.dp),
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            text.value, { text.value = it.take(300) }, Modifier.weight(1f),
            placeholder = { Text("Коментар") }, singleLine = true,
        )
        IconButton(enabled = text.value.isNotBlank() && !busy.value, onClick = {
            busy.value = true
            scope.launch { submitComment(app, post, text, name, onCount, comments, info, busy) }
        }) { Icon(Icons.AutoMirrored.Rounded.Send, "Надіслати", tint = Color.White) }
    }
}
