/*
 * Draws the app's bottom tab bar as one row of four items with equal spacing. Three of them are
 * ordinary tabs built by BarTab. The scan item in the centre is laid out inline, with a gradient
 * circle and its own label. Each item is highlighted by comparing selectedIndex with its fixed
 * position, from 0 to 3. Only the friends tab can show a count badge. When the user is logged out,
 * only its label changes: the click still goes to onBundcheki.
 */
package ua.norsaro.arspace.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ua.norsaro.arspace.ui.theme.Palette

/**
 * Нижня панель вкладок: Головна · AR (кругла кнопка в центрі) · Мапа · Друзі.
 * [selectedIndex] підсвічує вкладку в цьому порядку (0…3); [mapSelected] — коротка форма для Мапи.
 * [onBundcheki] — інша назва [onFriends]; [counter] > 0 показує лічильник на «Друзях»,
 * а без профілю ([isLoggedIn] = false) ця вкладка веде до входу.
 */
@Composable
fun BottomBar(
    onHome: () -> Unit,
    onMap: () -> Unit,
    onScan: () -> Unit,
    onFriends: () -> Unit = {},
    onBundcheki: () -> Unit = onFriends,
    mapSelected: Boolean = false,
    selectedIndex: Int = if (mapSelected) 2 else 0,
    counter: Int = 0,
    isLoggedIn: Boolean = true,
    scanLabel: String = "Скан",
) {
    // Shadow and background come before navigationBarsPadding, so the white surface extends under
    // the system navigation bar while the tabs sit above it.
    Row(
        Modifier.fillMaxWidth()
            .shadow(12.dp, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Home is position 0 and never shows a badge.
        BarTab("Головна", Icons.Rounded.Home, selectedIndex == 0, 0, onHome)
        // The scan item is position 1, and selecting it only recolours its label. The default
        // selectedIndex is always 0 or 2, so a caller must pass 1 explicitly to highlight this
        // item.
        Column(
            Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onScan).padding(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The 48 dp gradient circle makes this item larger than the 24 dp icons of the other
            // tabs.
            Box(
                Modifier.size(48.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Palette.green, Palette.blueDeep))),
                contentAlignment = Alignment.Center,
            ) { ScanGlyph(Modifier.size(24.dp), Color.White) }
            Text(
                scanLabel, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                color = if (selectedIndex == 1) Palette.blue else Palette.inkSoft,
            )
        }
        // Map is position 2; with the default selectedIndex, mapSelected = true is enough to
        // highlight it.
        BarTab("Мапа", Icons.Rounded.Map, selectedIndex == 2, 0, onMap)
        // Friends is position 3 and the only tab that receives counter. Its click handler falls
        // back to onFriends when onBundcheki is not given.
        BarTab(if (isLoggedIn) "Друзі" else "Увійти", Icons.Rounded.Group, selectedIndex == 3, counter, onBundcheki)
    }
}

@Composable
private fun BarTab(label: String, icon: ImageVector, selected: Boolean, badge: Int, onClick: () -> Unit) {
    // The same colour tints both the icon and the label, so the two always match.
    val color = if (selected) Palette.blue else Palette.inkSoft
    Column(
        Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The Box lets the badge overlap the icon's top-end corner instead of taking up its own
        // space.
        Box {
            Icon(icon, null, Modifier.size(24.dp), tint = color)
            // The badge appears only for positive counts, so zero or negative values hide it. The
            // number is printed in full, for example "12".
            if (badge > 0) Text(
                "$badge", color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopEnd).clip(CircleShape).background(Palette.danger)
                    .padding(horizontal = 4.dp),
            )
        }
        // The selected tab is bold and the others are medium weight, in addition to the colour
        // difference.
        Text(label, color = color, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
    }
}
