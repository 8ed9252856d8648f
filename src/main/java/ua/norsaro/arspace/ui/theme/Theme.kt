/*
 * Builds the app's Material 3 theme from Palette colors and a shared type scale, and adds a
 * glass-style surface modifier. ArSpaceTheme picks a dark or light color scheme by its flag, then
 * wraps content in MaterialTheme with AppTypography, so composables inside read these colors and
 * text styles from MaterialTheme. The glass modifier clips to a shape, fills it with a
 * top-to-bottom gradient of the translucent glass colors, and draws a 1 dp border on the same
 * shape.
 */
package ua.norsaro.arspace.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * App theme: picks the dark or light color scheme built from [Palette]
 * and applies the shared typography.
 */
@Composable
fun ArSpaceTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // The scheme is rebuilt on each call; only the listed roles are set, and every other role
    // keeps its Material 3 default.
    val colors = if (darkTheme) {
        // Primary is mint in both schemes, but here secondary is holo and content on primary and
        // secondary uses the dark background color.
        darkColorScheme(
            primary = Palette.mint,
            onPrimary = Palette.DarkBg,
            secondary = Palette.holo,
            onSecondary = Palette.DarkBg,
            background = Palette.DarkBg,
            onBackground = Color.White,
            surface = Palette.DarkCard,
            onSurface = Color.White,
            surfaceVariant = Palette.DarkSurface,
            onSurfaceVariant = Palette.inkMuted
        )
    } else {
        // Content on primary and secondary is white, the background is the page color, and
        // surfaceVariant is the pale blueSoft tint.
        lightColorScheme(
            primary = Palette.mint,
            onPrimary = Color.White,
            secondary = Palette.blue,
            onSecondary = Color.White,
            background = Palette.page,
            onBackground = Palette.ink,
            surface = Color.White,
            onSurface = Palette.ink,
            surfaceVariant = Palette.blueSoft,
            onSurfaceVariant = Palette.inkSoft
        )
    }
    // Styles not set in AppTypography fall back to Material defaults.
    MaterialTheme(colorScheme = colors, typography = AppTypography, content = content)
}

/**
 * Six styles are overridden, each line height a few sp above its font size (24 sp headline on 30
 * sp lines); labelSmall sets no line height.
 */
private val AppTypography = Typography(
    headlineSmall = TextStyle(fontSize = 24.sp, lineHeight = 30.sp, fontWeight = FontWeight.Bold),
    titleLarge = TextStyle(fontSize = 20.sp, lineHeight = 26.sp, fontWeight = FontWeight.Bold),
    titleMedium = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp),
    labelSmall = TextStyle(fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp),
)

/** Shared glass surface modifier. */
fun Modifier.glass(shape: Shape = RoundedCornerShape(18.dp)): Modifier =
    this.clip(shape)
        .background(
            androidx.compose.ui.graphics.Brush.verticalGradient(
                listOf(Palette.GlassTop, Palette.GlassBottom)
            )
        )
        .border(1.dp, Palette.GlassBorder, shape)
