/*
 * Draws a full-width rounded card with a thin outline that shows a small HOME label above the
 * caller's content. It also supplies a spacing value through a composition local, which the card's
 * column and its children read.
 */
package cc.miledor.oboeru_app.ui.home.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Defaults to 16 dp where no provider is present. Because it is static, changing the provided
 * value recomposes everything under the provider, not only the places that read it.
 */
val LocalHomeContentSpacing = staticCompositionLocalOf { 16.dp }

@Composable
internal fun HomeCard(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Provides the same 16 dp as the default, so both the arrangement below and any content
        // that reads this local inside the card get 16 dp.
        CompositionLocalProvider(LocalHomeContentSpacing provides 16.dp) {
            // The 20 dp padding sits inside the 1 dp border. spacedBy gaps the label and every
            // child emitted by content, since they all share this single column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(LocalHomeContentSpacing.current),
                content = {
                    Text(
                        text = "HOME",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    content()
                }
            )
        }
    }
}
