package ua.norsaro.arspace.ui.theme

import androidx.compose.ui.graphics.Color

/** Centralized color palette. */
object Palette {
    // Brand
    val blue = Color(0xFF059669)
    /**
     * blue, blueDeep and blueSoft hold green values; the theme uses them by these names.
     */
    val blueDeep = Color(0xFF047857)
    val blueSoft = Color(0xFFE6F7EF)
    val mint = Color(0xFF00D084)
    /**
     * Same value as mint but a separate constant, so editing one leaves the other unchanged.
     */
    val green = Color(0xFF00D084)
    val greenLight = Color(0xFF45E3A4)
    val greenDeep = Color(0xFF00B371)
    val holo = Color(0xFF00E5FF)
    val HoloLight = Color(0xFF6EE7F8)

    val DarkBg = Color(0xFF0E131F)
    val DarkCard = Color(0xFF161B26)
    val DarkSurface = Color(0xFF1A2234)
    val DarkSurfaceLight = Color(0xFF243048)

    // Light theme
    val ink = Color(0xFF0E1830)
    val inkSoft = Color(0xFF64748B)
    val inkMuted = Color(0xFF94A3B8)
    val line = Color(0xFFE2E8F0)
    val page = Color(0xFFF8FAFC)
    val SurfaceWhite = Color(0xFFFFFFFF)

    // Category colors
    val catModel = Color(0xFF2F80ED)
    val catModelBg = Color(0xFFEBF3FE)
    val catGraffiti = Color(0xFFFF4B8B)
    val catGraffitiBg = Color(0xFFFFEBF3)
    val catMusic = Color(0xFF9B51E0)
    val catMusicBg = Color(0xFFF5EDFC)
    val catVideo = Color(0xFF2D9CDB)
    val catVideoBg = Color(0xFFEAF6FD)
    val catText = Color(0xFF10B981)
    val catTextBg = Color(0xFFEAF7EE)
    /**
     * CatNav repeats catModel's color and background values.
     */
    val CatNav = Color(0xFF2F80ED)
    val CatNavBg = Color(0xFFEBF3FE)
    val catAlert = Color(0xFFEF4444)
    val catAlertBg = Color(0xFFFDEEEE)
    val catStar = Color(0xFFF59E0B)
    val catStarBg = Color(0xFFFEF5EC)

    // Glass effect
    val GlassTop = Color(0xD9161B26)
    /**
     * The top byte is alpha: 0xF2 is 242/255, about 95% opaque; GlassBorder's 0x33 is about 20%.
     */
    val GlassBottom = Color(0xF20E131F)
    val GlassBorder = Color(0x3300E5FF)
    val GlassBorderWhite = Color(0x2BFFFFFF)

    val gold = Color(0xFFFFC53D)
    /**
     * Same value as catAlert.
     */
    val danger = Color(0xFFEF4444)
}
