/*
 * Draws the signed-out status line and a full-width login button; the button only forwards taps,
 * so starting the login is up to the caller.
 */
package cc.miledor.oboeru_app.ui.home.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The status text and the login button, emitted into the caller's layout. While the login state
 * is being checked the button says so and can't be pressed.
 */
@Composable
internal fun LoggedOutHomeContent(
    statusText: String,
    isCheckingLogin: Boolean,
    onLoginClick: () -> Unit
) {
    Text(
        text = statusText,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    // A disabled button ignores taps, so onLoginClick can't fire while a check is running.
    Button(
        onClick = onLoginClick,
        enabled = !isCheckingLogin,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp)
    ) {
        // The tests find the button by these labels.
        Text(text = if (isCheckingLogin) "確認中…" else "ログイン")
    }
}
