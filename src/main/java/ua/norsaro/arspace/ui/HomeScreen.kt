/*
 * Builds the home screen from a dozen AppState flows. Each flow is collected with lifecycle
 * awareness, so the screen recomposes whenever any of them emits. Nearby places are filtered by
 * the current category filter and sorted by distance from the current position, and that one list
 * drives both the empty-state text and the place rows. Only the filter chips change state here, by
 * writing app.filter directly; every other tap is handed back through a callback parameter, so the
 * caller owns navigation. The private Banner and Tile helpers give the notices and the four
 * shortcut tiles a shared shape and click area.
 */
package ua.norsaro.arspace.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Vrpano
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ua.norsaro.arspace.AppState
import ua.norsaro.arspace.ArIntent
import ua.norsaro.arspace.data.Geo
import ua.norsaro.arspace.ui.components.BottomBar
import ua.norsaro.arspace.ui.components.LogoBadge
import ua.norsaro.arspace.ui.components.ScanGlyph
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Головний екран: де я, бонуси, оголошення й нова версія з сервера, вхід в AR та інші розділи,
 * а нижче — місця поруч із фільтром категорій, найближчі першими.
 */
@Composable
fun HomeScreen(
    app: AppState,
    onOpenAr: (ArIntent) -> Unit,
    onAddContent: () -> Unit,
    onCollection: () -> Unit,
    onPoi: (String) -> Unit,
    onHome: () -> Unit,
    onAr: () -> Unit,
    onMap: () -> Unit,
    onFriends: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val position by app.position.collectAsStateWithLifecycle()
    val nearby by app.places.nearby.collectAsStateWithLifecycle()
    val status by app.places.status.collectAsStateWithLifecycle()
    val filter by app.filter.collectAsStateWithLifecycle()
    val bonuses by app.repo.bonuses.collectAsStateWithLifecycle()
    val discovered by app.repo.discovered.collectAsStateWithLifecycle()
    val demo by app.repo.demoCity.collectAsStateWithLifecycle()
    val announcement by app.social.announcement.collectAsStateWithLifecycle()
    val update by app.social.update.collectAsStateWithLifecycle()
    val hasAccount by app.social.hasAccount.collectAsStateWithLifecycle()

    // Copying the delegated position into a plain local gives one stable value for the whole pass
    // and allows the null checks below to smart-cast, which a delegated property does not.
    val here = position
    // Filter first, then sort by distance. For example, A at 300 m and B at 120 m come out as B,
    // A. With no position every key is 0.0, and because sortedBy is stable the filtered places
    // keep the order the nearby flow gave them.
    val places = nearby.filter { filter.accepts(it.category) }
        .sortedBy { p -> here?.let { Geo.distance(it, p.latLon) } ?: 0.0 }

    Column(Modifier.fillMaxSize().background(Palette.page)) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                LogoBadge()
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("AR-простір", color = Palette.ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                    // The subtitle takes the first available value: the demo city title, then the
                    // area name from the places status, then a text that depends on whether a
                    // position exists. With a demo city chosen, the area name is never shown.
                    Text(
                        demo?.title ?: status.areaName ?: if (here == null) "Позицію ще не визначено" else "Поруч із вами",
                        color = Palette.inkSoft, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
                // The bonus pill opens the collection, the same action as the Collection tile.
                // Clip comes before background and clickable, so both the fill and the ripple stay
                // inside the rounded shape.
                Text(
                    "⭐ $bonuses", color = Palette.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(Palette.gold.copy(alpha = 0.25f))
                        .clickable(onClick = onCollection).padding(horizontal = 10.dp, vertical = 6.dp),
                )
                // A 40 dp circular box gives the settings icon a larger tap target than the icon
                // itself.
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onOpenSettings),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Outlined.Settings, "Налаштування", tint = Palette.ink) }
            }

            // A blank announcement hides the banner. This banner gets an empty click handler, so
            // tapping it does nothing.
            if (announcement.isNotBlank()) Banner("📣 $announcement", Palette.blueSoft) {}
            // The banner shows only while update is non-null. A null versionName leaves a gap in
            // the sentence instead of hiding the banner, and tapping leads to settings.
            update?.let { v ->
                Banner("⬆️ Доступна нова версія ${v.versionName.orEmpty()} — оновити в налаштуваннях", Palette.gold.copy(alpha = 0.25f), onOpenSettings)
            }

            // The whole gradient card calls onAr, the same callback as the bottom bar's scan slot.
            // Padding comes after clickable, so the padded area is tappable too.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(Palette.green, Palette.blueDeep)))
                    .clickable(onClick = onAr).padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ScanGlyph(Modifier.size(40.dp), Color.White, strokeW = 3.dp)
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Відкрити AR-камеру", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Малюйте, ставте 3D й знаходьте пам'ятки навколо", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
                }
            }
            // Each Tile takes a quarter of the row through its weight. Two of them open the AR
            // screen with a specific ArIntent, and the other two reuse plain callbacks.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile("Додати", Icons.Outlined.AddCircleOutline, Palette.catGraffiti, onAddContent)
                Tile("Метавсесвіт", Icons.Outlined.Public, Palette.catMusic) { onOpenAr(ArIntent.Metaverse) }
                Tile("Окуляри", Icons.Outlined.Vrpano, Palette.catVideo) { onOpenAr(ArIntent.Glasses) }
                Tile("Колекція", Icons.Outlined.Collections, Palette.catStar, onCollection)
            }

            Text("Місця поруч", color = Palette.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // A chip writes the new filter into app.filter. The flow collected above then
            // re-emits, and the places list is filtered again on the next pass.
            FilterChips(filter, { app.filter.value = it })
            // A status error is shown as text above the list, so it can appear alongside places
            // that already loaded.
            status.error?.let { Text(it, color = Palette.inkSoft, fontSize = 12.sp) }
            // The empty-state text is picked in order. With no position, the hint is clickable and
            // opens settings. With a position but nothing left after filtering, the loading flag
            // decides between searching and nothing found.
            if (here == null) {
                Text(
                    "Увімкніть геолокацію або оберіть демо-місто в налаштуваннях, щоб побачити місця поруч.",
                    color = Palette.inkSoft, fontSize = 14.sp,
                    modifier = Modifier.clickable(onClick = onOpenSettings),
                )
            } else if (places.isEmpty()) {
                Text(if (status.loading) "Шукаємо місця поруч…" else "Поруч нічого не знайдено", color = Palette.inkSoft, fontSize = 14.sp)
            }
            // Rows are drawn for every filtered place, even when the position is null; in that
            // case each row simply has no distance.
            places.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                        .clickable { onPoi(p.id) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Place, null, Modifier.size(28.dp), tint = categoryColor(p.category))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, color = Palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        // The secondary line joins the kind label and the formatted distance with
                        // a middle dot. listOfNotNull drops whichever part is null, so without a
                        // position only the kind shows, and with both missing the line is empty.
                        Text(
                            listOfNotNull(p.kindLabel, here?.let { Geo.formatDistance(Geo.distance(it, p.latLon)) }).joinToString(" · "),
                            color = Palette.inkSoft, fontSize = 12.sp,
                        )
                    }
                    // The check mark appears only when the place id is in the discovered
                    // collection.
                    if (p.id in discovered) Icon(Icons.Rounded.CheckCircle, "Відкрито", Modifier.size(18.dp), tint = Palette.green)
                }
            }
        }
        // BottomBar sits outside the weighted scrolling column, so it stays fixed below the
        // scrolled content. Index 0 marks home as selected, and hasAccount sets its logged-in
        // look.
        BottomBar(
            onHome = onHome, onMap = onMap, onScan = onAr, onFriends = onFriends,
            selectedIndex = 0, isLoggedIn = hasAccount, scanLabel = "AR",
        )
    }
}

/**
 * Draws a full-width notice with a rounded coloured background. Its whole padded area is tappable
 * and runs onClick.
 */
@Composable
private fun Banner(text: String, bg: Color, onClick: () -> Unit) {
    Text(
        text, color = Palette.ink, fontSize = 13.sp, lineHeight = 18.sp,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(bg)
            .clickable(onClick = onClick).padding(12.dp),
    )
}

/**
 * As a RowScope extension, each tile can use weight(1f), so tiles in one row share its width
 * equally after the 8 dp gaps. The icon's null description leaves the label text as the only text
 * for the tile.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.Tile(text: String, icon: ImageVector, color: Color, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = color)
        Spacer(Modifier.height(4.dp))
        Text(text, color = Palette.ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}
