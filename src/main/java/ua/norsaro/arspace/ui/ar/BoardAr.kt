/*
 * Builds two glass-style Compose cards for the AR screen. PostCard shows a board post, whether it
 * is the user's own or someone else's. OwnObjectPanel controls a mark the user has placed. Each
 * card renders a header and then a ChipFlow of ActionChip buttons, and which chips appear depends
 * on flags. Neither card keeps state: every tap goes straight to a caller-supplied lambda, so the
 * caller owns the data and must recompose with new values. A null optional callback hides its
 * chip.
 */
package ua.norsaro.arspace.ui.ar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ua.norsaro.arspace.ar.Anim
import ua.norsaro.arspace.data.BoardPost
import ua.norsaro.arspace.data.MarkStatus
import ua.norsaro.arspace.ui.theme.Palette
import ua.norsaro.arspace.ui.theme.glass

/** Картка допису дошки. */
@Composable
fun PostCard(post: BoardPost,
             onLike: () -> Unit, onComments: () -> Unit,
             onReport: () -> Unit, onDelete: () -> Unit,
             onClose: () -> Unit,
             onHideAuthor: (() -> Unit)? = null) {
    // The outer padding spaces the card from the screen edge before glass is applied, and the
    // inner padding then insets the content inside the glass shape.
    Column(
        Modifier.fillMaxWidth().padding(12.dp)
            .glass(RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) {
        Row {
            // Weight 1f gives the title column all width left after the close button, so long
            // titles and author lines ellipsize instead of pushing the ✕ off the card.
            Column(Modifier.weight(1f)) {
                Text(postTitle(post), color = Color.White,
                    fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("${post.authorEmoji} ${post.authorName} · ${post.date}",
                    color = Color.White.copy(0.7f), fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // clip comes before clickable so the click area takes the rounded shape, and the
            // trailing padding widens the tap target around the glyph.
            Text("✕", color = Color.White.copy(0.7f), fontSize = 18.sp,
                modifier = Modifier.padding(start = 8.dp)
                    .clip(RoundedCornerShape(50)).clickable { onClose() }
                    .padding(horizontal = 10.dp, vertical = 2.dp))
        }
        // The status line shows only on the user's own posts, and only when the post is local or
        // not ACTIVE. An own, non-local ACTIVE post shows nothing here, and other users' posts
        // never show it.
        if (post.mine && (post.local || post.status != MarkStatus.ACTIVE)) {
            Spacer(Modifier.height(4.dp))
            Text(post.statusLabel ?: "", color = Palette.gold, fontSize = 12.sp)
        }
        Spacer(Modifier.height(10.dp))
        ChipFlow {
            // На локальній мітці лайк і коментар вимкнені.
            ActionChip("${post.likes}",
                if (post.liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                active = post.liked, activeColor = Color(0xFFFF2D95), onClick = onLike,
                enabled = !post.local)
            ActionChip("${post.comments}", Icons.Outlined.ChatBubbleOutline,
                onClick = onComments, enabled = !post.local)
            // Own posts get Delete in place of Report. Hide author is offered only on other users'
            // posts, and only when the caller passes onHideAuthor.
            if (post.mine) ActionChip("Видалити", Icons.Outlined.DeleteOutline, onClick = onDelete)
            else {
                ActionChip("Скарга", Icons.Outlined.Flag, onClick = onReport)
                if (onHideAuthor != null) ActionChip("Сховати автора",
                    Icons.Outlined.VisibilityOff, onClick = onHideAuthor)
            }
        }
    }
}

// Панель власної мітки: публікація, анімація, видалення.

@Composable
fun OwnObjectPanel(
    title: String,
    subtitle: String,
    published: Boolean,
    isDrawing: Boolean,
    onPublish: () -> Unit,
    onReplay: () -> Unit,
    onRemove: () -> Unit,
    onClose: () -> Unit,
    saved: Boolean = published,
    onSavePlace: (() -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
    onComments: (() -> Unit)? = null,
    likes: Int = 0,
    comments: Int = 0,
    // Видалення опублікованої мітки з дошки.
    onDeletePost: (() -> Unit)? = null,
    anim: Anim = Anim.NONE,
    onAnim: ((Anim) -> Unit)? = null,
    caption: String = "",
    onCaption: (() -> Unit)? = null,
    // «На мапі» — поставити точку мітки вручну.
    onPlaceOnMap: (() -> Unit)? = null,
    // GPS ще не визначив місце: «На мапі» підсвічено, підказка пояснює, що робити.
    placeApprox: Boolean = false
) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp)
            .glass(RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) {
        Text(title, color = Color.White, fontSize = 16.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = Color.White.copy(0.7f),
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Підпис показуємо, лише якщо він не повторює назву.
        if (caption.isNotBlank() && caption != title) {
            Spacer(Modifier.height(4.dp))
            Text("💬 $caption", color = Color.White.copy(0.9f),
                fontSize = 13.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        ChipFlow {
            // When published is true, this chip is a disabled marker with a no-op click. Otherwise
            // it calls onPublish, labelled Publish when saved is true and Leave here when it is
            // false. Because saved defaults to published, a caller that omits saved on an
            // unpublished mark gets Leave here.
            if (published) ActionChip("На дошці ✓", Icons.Outlined.Public,
                onClick = {}, enabled = false)
            else ActionChip(
                if (saved) "Опублікувати" else "Залишити тут",
                Icons.Outlined.Public, active = true,
                activeColor = Palette.green, onClick = onPublish
            )
            if (onSavePlace != null) ActionChip("Зберегти місце", Icons.Outlined.PushPin,
                onClick = onSavePlace)
            // placeApprox is passed as active, so the On map chip is highlighted in blue exactly
            // when the first hint below is shown.
            if (onPlaceOnMap != null) ActionChip("На мапі", Icons.Outlined.Map,
                active = placeApprox, activeColor = Palette.blue, onClick = onPlaceOnMap)
            if (onCaption != null) ActionChip(
                if (caption.isBlank()) "Коментар" else "Змінити коментар",
                Icons.Outlined.EditNote, onClick = onCaption
            )
            if (onEdit != null) ActionChip("Змінити", Icons.Outlined.Edit, onClick = onEdit)
            // Лічильники коментарів і лайків опублікованої мітки.
            if (published && onComments != null) ActionChip(
                "💬 $comments · ♥ $likes", null, onClick = onComments
            )
            // Replay appears only when isDrawing is false.
            if (!isDrawing) ActionChip("Повтор появи", Icons.Outlined.Replay, onClick = onReplay)
            // A published mark with onDeletePost gets two removal chips: Hide, which still calls
            // onRemove, and Delete from board. In every other case a single Remove chip calls
            // onRemove, so onRemove can be reached in all states.
            if (published && onDeletePost != null) {
                ActionChip("Сховати",
                    Icons.Outlined.VisibilityOff, onClick = onRemove)
                ActionChip("Видалити з дошки", Icons.Outlined.DeleteOutline,
                    onClick = onDeletePost)
            } else {
                ActionChip("Прибрати", Icons.Outlined.DeleteOutline, onClick = onRemove)
            }
            // Close has no icon and is always the last chip, whatever flags are set.
            ActionChip("Закрити", null, onClick = onClose)
        }
        // Вибір анімації мітки.
        if (onAnim != null) {
            Spacer(Modifier.height(10.dp))
            // The animation picker renders only when onAnim is given, and anim is the current
            // selection passed to AliveRow.
            AliveRow(anim, onAnim)
        }
        Spacer(Modifier.height(8.dp))
        // The hint takes the first matching case. placeApprox wins over saved, so placeApprox=true
        // with saved=true still shows the GPS warning. The gesture cheat sheet appears only when
        // both are false.
        Text(
            when {
                placeApprox ->
                    "📍 GPS ще не визначив, де ви. Щоб мітка не опинилась " +
                    "в іншому місці — натисніть «На мапі» й торкніться точки, " +
                    "де ви зараз"
                saved -> "Потягніть, поверніть чи змініть розмір — і натисніть " +
                    "«Зберегти місце». Якщо GPS помиляється — «На мапі»: " +
                    "поставте точку вручну"
                else -> "Щипок — розмір · два пальці — поворот " +
                    "· потягніть — перемістити"
            },
            color = Color.White.copy(0.55f), fontSize = 11.sp
        )
    }
}
