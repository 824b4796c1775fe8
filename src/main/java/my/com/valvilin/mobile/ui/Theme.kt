/*
 * The app's Material3 theme: a light colour scheme built from the Brand colours, with Material's
 * default typography and shapes.
 */
package my.com.valvilin.mobile.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val colors = lightColorScheme(
    primary = Brand.blue,
    onPrimary = Color.White,
    primaryContainer = Brand.blueSoft,
    onPrimaryContainer = Brand.blueDark,
    secondary = Brand.navy,
    secondaryContainer = Brand.blueSoft,
    background = Brand.page,
    onBackground = Brand.navy,
    surface = Brand.card,
    onSurface = Brand.navy,
    // Cards, menus and dialogs sit on white.
    surfaceContainerLowest = Brand.card,
    surfaceContainerLow = Brand.card,
    surfaceContainer = Brand.card,
    surfaceContainerHigh = Brand.card,
    surfaceContainerHighest = Brand.card,
    surfaceVariant = Brand.divider,
    onSurfaceVariant = Brand.muted,
    outline = Brand.inputBorder,
    outlineVariant = Brand.border,
    error = Brand.error,
)

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
