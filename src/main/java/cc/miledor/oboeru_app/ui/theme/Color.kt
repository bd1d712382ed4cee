/*
 * Palette constants for the theme's two schemes. The light scheme uses low steps for backgrounds
 * and high steps for text, and the dark scheme swaps them.
 */
package cc.miledor.oboeru_app.ui.theme

import androidx.compose.ui.graphics.Color

// Warm neutrals (stone), clay and terracotta steps; the lower the number, the lighter the colour.
val stone50 = Color(0xFFF3EEE8)
val stone100 = Color(0xFFE6DED5)
val stone600 = Color(0xFF6F655B)
val stone800 = Color(0xFF3A332D)
val stone900 = Color(0xFF221E1A)

val clay300 = Color(0xFFD2B8A0)
val clay600 = Color(0xFF8C6A4F)

val terra100 = Color(0xFFFBE9E0)
val terra200 = Color(0xFFF4CDB9)
val terra300 = Color(0xFFE9A98A)
val terra600 = Color(0xFFB5532F)
val terra700 = Color(0xFF933F22)
val terra800 = Color(0xFF5A2E1E)
