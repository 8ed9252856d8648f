/*
 * Renders a full-screen picker that shows eight content kinds as tappable cards in a two-column
 * grid and reports the user's choice through callbacks. AddContentScreen builds a fixed list of
 * AddItem values, each pairing a ContentCreationType with its title, subtitle, icon and colors,
 * then lays them out in rows of two. Tapping a card passes that card's type to onSelect, and the
 * close button calls onClose. The screen holds no state of its own beyond the grid's scroll
 * position, so what follows either callback is left entirely to the caller.
 */
package ua.norsaro.arspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Casino
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.MusicVideo
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.ViewInAr
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ua.norsaro.arspace.ar.ObjectLibrary
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Both callbacks fire only from click handlers, never during composition, so recomposing this
 * screen cannot trigger navigation or selection by itself.
 */
@Composable
fun AddContentScreen(
    onClose: () -> Unit,
    onSelect: (ContentCreationType) -> Unit,
) {
    // List order sets grid order because consecutive pairs become rows: DRAW and MEDIA form the
    // first row and SCAN and SURPRISE the last. The OBJECTS subtitle reads the model count from
    // ObjectLibrary.items each time this list is built. SCAN uses the same two colors as MESSAGE.
    val items = listOf(
        AddItem(ContentCreationType.DRAW, "Малювати в повітрі",
            "Маркер, графіті на стінах,\nнаписи й стікери", Icons.Outlined.Brush, Palette.catGraffiti, Palette.catGraffitiBg),
        AddItem(ContentCreationType.MEDIA, "Фото · відео · музика",
            "Світлина, YouTube, mp3 —\nвисить просто на місці", Icons.Outlined.MusicVideo, Palette.catMusic, Palette.catMusicBg),
        AddItem(ContentCreationType.MESSAGE, "Повідомлення",
            "Вікно з текстом\nу 8 стилях", Icons.Outlined.ChatBubbleOutline, Palette.catText, Palette.catTextBg),
        AddItem(ContentCreationType.OBJECTS, "3D-об'єкти",
            "Тварини, Україна, космос —\n${ObjectLibrary.items.size} моделей", Icons.Outlined.ViewInAr, Palette.catModel, Palette.catModelBg),
        AddItem(ContentCreationType.MARK, "Мітка на мапі",
            "Для друзів чи всіх —\nбудь-де у світі", Icons.Outlined.PinDrop, Palette.catStar, Palette.catStarBg),
        AddItem(ContentCreationType.MY_3D, "Мої 3D і голограми",
            "Скани, фото → 3D,\nісторичні будівлі", Icons.Outlined.PhotoLibrary, Palette.catVideo, Palette.catVideoBg),
        AddItem(ContentCreationType.SCAN, "Оживити предмет",
            "3D-скан справжньої речі —\nхай стрибає чи парить", Icons.Outlined.AutoAwesome, Palette.catText, Palette.catTextBg),
        AddItem(ContentCreationType.SURPRISE, "Сюрприз",
            "Живі AR-об'єкти\nу випадкових місцях", Icons.Outlined.Casino, Palette.catAlert, Palette.catAlertBg),
    )

    // The status-bar and navigation-bar insets keep the header and the bottom of the grid from
    // being drawn under the system bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Palette.page)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping to a circle before clickable confines the press ripple to the 40dp round
            // touch target instead of a square.
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable { onClose() },
                contentAlignment = Alignment.Center
            ) {
                // The button has no visible text, so this content description is what
                // accessibility services announce.
                Icon(Icons.Outlined.Close, "Закрити", tint = Palette.ink, modifier = Modifier.size(24.dp))
            }
            // The 8dp gap separates the close button from the title. Without it the title would
            // sit directly against the button's touch area.
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Додати контент",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = Palette.ink
            )
        }

        // This intro sits outside the scrolling column, so it stays fixed together with the header
        // while the cards scroll.
        Text(
            text = "Усе з'являється в повітрі там, де ви стоїте, і видно на мапі. Друзі побачать це через камеру.",
            fontSize = 13.sp,
            color = Palette.inkSoft,
            lineHeight = 18.sp,
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp)
        )

        // Two-column grid of content types
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // chunked(2) turns the eight items into four lists of two. An odd count would leave a
            // final chunk of one, which the check after the cards handles.
            items.chunked(2).forEach { rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // weight(1f) gives each card an equal share of the row after the 12dp gap.
                    // Modifier order matters here. The shadow comes before clip so it is drawn
                    // outside the rounded shape. Clip precedes background, border and clickable so
                    // all three follow the 20dp corners. Padding comes last so the 16dp inset lies
                    // inside the bordered, clickable area.
                    rowItems.forEach { item ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .shadow(
                                    elevation = 4.dp,
                                    shape = RoundedCornerShape(20.dp),
                                    spotColor = Color.Black.copy(alpha = 0.05f)
                                )
                                .clip(RoundedCornerShape(20.dp))
                                .background(Color.White)
                                .border(1.dp, Palette.line.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
                                .clickable { onSelect(item.type) }
                                .padding(16.dp)
                        ) {
                            Column {
                                // This 46dp rounded tile, filled with iconBg, frames the 24dp icon
                                // below it.
                                Box(
                                    modifier = Modifier
                                        .size(46.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(item.iconBg),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // The card title doubles as the icon's content description.
                                    Icon(item.icon, item.title, tint = item.iconTint, modifier = Modifier.size(24.dp))
                                }
                                // The 14dp gap separates the icon tile from the title text.
                                Spacer(Modifier.height(14.dp))
                                Text(
                                    text = item.title,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Palette.ink
                                )
                                Spacer(Modifier.height(4.dp))
                                // Subtitles carry explicit line breaks, so each renders as at
                                // least two lines at 16sp line height. Narrow cards may wrap them
                                // further. Because the row aligns to the top, cards in the same
                                // row can end at different heights.
                                Text(
                                    text = item.subtitle,
                                    fontSize = 12.sp,
                                    color = Palette.inkSoft,
                                    lineHeight = 16.sp
                                )
                            }
                        }
                    }
                    // A one-card row gets an empty weighted spacer as its second half, so the lone
                    // card keeps half the width instead of stretching. With seven items the chunks
                    // would be 2, 2, 2, 1 and this branch would run for the last row. With the
                    // current eight it never runs.
                    if (rowItems.size == 1) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // This trailing space inside the scroll area lets the last row scroll clear of the
            // bottom edge.
            Spacer(Modifier.height(20.dp))
        }
    }
}

/** Що створити: вибір на екрані «Додати контент»; AppRoot веде кожен тип у свій потік. */
enum class ContentCreationType { DRAW, MEDIA, MESSAGE, OBJECTS, MARK, MY_3D, SCAN, SURPRISE }

/** Картка сітки: тип, назва, підпис, іконка та її колір на тлі [iconBg]. */
private data class AddItem(
    val type: ContentCreationType,
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val iconTint: Color,
    val iconBg: Color,
)
