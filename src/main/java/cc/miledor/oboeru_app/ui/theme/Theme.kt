/*
 * Maps the palette onto Material 3 colour roles in a light and a dark scheme, then wraps the
 * content in whichever one the system asks for. Roles left out keep Material's defaults.
 */
package cc.miledor.oboeru_app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LightColors = lightColorScheme(
    primary = terra600,
    onPrimary = Color.White,
    secondary = clay600,
    background = stone50,
    onBackground = stone900,
    surface = Color.White,
    onSurface = stone800,
    surfaceVariant = stone100,
    onSurfaceVariant = stone600,
    outlineVariant = clay300,
    error = terra700,
)

/**
 * Mirrors the light scheme: dark stone backgrounds with light text, and a lighter terracotta for
 * primary.
 */
private val DarkColors = darkColorScheme(
    primary = terra300,
    onPrimary = terra800,
    secondary = clay300,
    background = stone900,
    onBackground = stone100,
    surface = stone800,
    onSurface = stone50,
    surfaceVariant = stone600,
    onSurfaceVariant = clay300,
    outlineVariant = stone600,
    error = terra200,
)

/**
 * MaterialTheme with the light or the dark scheme, as the system's dark setting says.
 */
@Composable
fun Oboeru_appTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so changing it swaps the scheme on
    // recomposition.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content
    )
}
