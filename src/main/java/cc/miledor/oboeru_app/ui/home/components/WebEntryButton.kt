/*
 * An outlined full-width button labelled for the web version; it only forwards taps to
 * onOpenWebClick, so the caller decides what opens.
 */
package cc.miledor.oboeru_app.ui.home.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun WebEntryButton(onOpenWebClick: () -> Unit) {
    OutlinedButton(
        onClick = onOpenWebClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        Text(text = "Web版を開く")
    }
}
