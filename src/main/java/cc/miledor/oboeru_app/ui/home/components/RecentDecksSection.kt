/*
 * Lays out a heading, then either an empty-state line or one bordered, clickable row per deck
 * showing its name, all spaced 8 dp apart. Each row hands back its whole DeckSummary, so the
 * caller decides what to do with the url.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.miledor.oboeru_app.api.DeckSummary

/**
 * A titled list of the recent decks; tapping a row hands its deck to onOpenDeckClick.
 */
@Composable
internal fun RecentDecksSection(
    recentDecks: List<DeckSummary>,
    onOpenDeckClick: (DeckSummary) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = "最近のデッキ",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall
        )
        // No else is needed: with an empty list the loop below draws no rows, so only this message
        // shows.
        if (recentDecks.isEmpty()) {
            Text(
                text = "最近学習したデッキはありません。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // A plain Column, not a lazy list, so every deck is composed at once in list order. Each
        // row's click lambda captures that row's deck.
        recentDecks.forEach { deck ->
            Surface(
                onClick = { onOpenDeckClick(deck) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                // The padding sits inside the Surface, so the whole padded area takes the tap.
                Text(
                    text = deck.name,
                    modifier = Modifier.padding(12.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
