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
    val page = Color(0xFFF5F7FA)
    val card = Color(0xFFFFFFFF)
    val border = Color(0xFFE5E7EB)
    val divider = Color(0xFFF0F2F5)
    val inputBorder = Color(0xFFD1D5DB)
    val navy = Color(0xFF0F2A4A)
    val label = Color(0xFF374151)
    val muted = Color(0xFF4B5563)
    val muted2 = Color(0xFF6B7280)
    val blue = Color(0xFF1D6FE0)
    val blueDark = Color(0xFF1557B0)
    val blueSoft = Color(0xFFEEF4FD)
    val greenSoft = Color(0xFFE7F6EF)
    val green = Color(0xFF0B6B4A)
    val greenDot = Color(0xFF0B8A5E)
    val amberSoft = Color(0xFFFEF3C7)
    val amber = Color(0xFF92400E)
    val error = Color(0xFFB3261E)
    // Icon tint on light surfaces, the same navy the theme uses for text.
    val onSurface = navy
}
