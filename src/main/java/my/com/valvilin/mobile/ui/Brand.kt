/*
 * Holds the app's colors as fixed Compose Color constants in one object, so UI code names a color
 * by role instead of repeating its hex value.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.ui.graphics.Color

/** Palet warna aplikasi. */
object Brand {
    /**
     * Each literal is 32-bit ARGB, and its leading FF byte makes the color fully opaque.
     */
    val Page = Color(0xFFF5F7FA)
    val Card = Color(0xFFFFFFFF)
    val Border = Color(0xFFE5E7EB)
    val Divider = Color(0xFFF0F2F5)
    val InputBorder = Color(0xFFD1D5DB)
    val Navy = Color(0xFF0F2A4A)
    val Label = Color(0xFF374151)
    val Muted = Color(0xFF4B5563)
    val Muted2 = Color(0xFF6B7280)
    val Blue = Color(0xFF1D6FE0)
    val BlueDark = Color(0xFF1557B0)
    val BlueSoft = Color(0xFFEEF4FD)
    val GreenSoft = Color(0xFFE7F6EF)
    val Green = Color(0xFF0B6B4A)
    val GreenDot = Color(0xFF0B8A5E)
    val AmberSoft = Color(0xFFFEF3C7)
    val Amber = Color(0xFF92400E)
    val Error = Color(0xFFB3261E)
}
