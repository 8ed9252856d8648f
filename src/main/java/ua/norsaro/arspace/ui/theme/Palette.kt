package ua.norsaro.arspace.ui.theme

import androidx.compose.ui.graphics.Color

/** Centralized color palette. */
object Palette {
    // Brand
    val Blue = Color(0xFF059669)
    /**
     * Blue, BlueDeep and BlueSoft hold green values; the theme uses them by these names.
     */
    val BlueDeep = Color(0xFF047857)
    val BlueSoft = Color(0xFFE6F7EF)
    val Mint = Color(0xFF00D084)
    /**
     * Same value as Mint but a separate constant, so editing one leaves the other unchanged.
     */
    val Green = Color(0xFF00D084)
    val GreenLight = Color(0xFF45E3A4)
    val GreenDeep = Color(0xFF00B371)
    val Holo = Color(0xFF00E5FF)
    val HoloLight = Color(0xFF6EE7F8)

    val DarkBg = Color(0xFF0E131F)
    val DarkCard = Color(0xFF161B26)
    val DarkSurface = Color(0xFF1A2234)
    val DarkSurfaceLight = Color(0xFF243048)

    // Light theme
    val Ink = Color(0xFF0E1830)
    val InkSoft = Color(0xFF64748B)
    val InkMuted = Color(0xFF94A3B8)
    val Line = Color(0xFFE2E8F0)
    val Page = Color(0xFFF8FAFC)
    val SurfaceWhite = Color(0xFFFFFFFF)

    // Category colors
    val CatModel = Color(0xFF2F80ED)
    val CatModelBg = Color(0xFFEBF3FE)
    val CatGraffiti = Color(0xFFFF4B8B)
    val CatGraffitiBg = Color(0xFFFFEBF3)
    val CatMusic = Color(0xFF9B51E0)
    val CatMusicBg = Color(0xFFF5EDFC)
    val CatVideo = Color(0xFF2D9CDB)
    val CatVideoBg = Color(0xFFEAF6FD)
    val CatText = Color(0xFF10B981)
    val CatTextBg = Color(0xFFEAF7EE)
    /**
     * CatNav repeats CatModel's color and background values.
     */
    val CatNav = Color(0xFF2F80ED)
    val CatNavBg = Color(0xFFEBF3FE)
    val CatAlert = Color(0xFFEF4444)
    val CatAlertBg = Color(0xFFFDEEEE)
    val CatStar = Color(0xFFF59E0B)
    val CatStarBg = Color(0xFFFEF5EC)

    // Glass effect
    val GlassTop = Color(0xD9161B26)
    /**
     * The top byte is alpha: 0xF2 is 242/255, about 95% opaque; GlassBorder's 0x33 is about 20%.
     */
    val GlassBottom = Color(0xF20E131F)
    val GlassBorder = Color(0x3300E5FF)
    val GlassBorderWhite = Color(0x2BFFFFFF)

    val Gold = Color(0xFFFFC53D)
    /**
     * Same value as CatAlert.
     */
    val Danger = Color(0xFFEF4444)
}
