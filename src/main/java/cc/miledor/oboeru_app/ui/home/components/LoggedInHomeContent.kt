/*
 * Lays out the signed-in home view as a tight greeting block followed by progress, web-entry and
 * recent-deck sections. Data and click callbacks are passed straight through to those sections.
 */
package cc.miledor.oboeru_app.ui.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cc.miledor.oboeru_app.api.DeckSummary
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.WeeklyStudyProgressResponse

@Composable
internal fun LoggedInHomeContent(
    userName: String,
    recentDecks: List<DeckSummary>,
    lastStudy: LastStudyResponse?,
    weeklyProgress: WeeklyStudyProgressResponse?,
    onOpenWebClick: () -> Unit,
    onOpenDeckClick: (DeckSummary) -> Unit
) {
    // Only the two greeting lines share this 4 dp column. The three sections below are emitted
    // into whatever layout calls this function, so their spacing comes from that layout, for
    // example 16 dp if this is called inside HomeCard content.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = "こんにちは、${userName}",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface
        )
        Text(
            text = "今日の学習をここから始めましょう。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    // The nullable responses are passed on unchanged, leaving the missing-data case to the
    // section. These three calls appear on screen in this order.
    StudyProgressSection(lastStudy, weeklyProgress)
    WebEntryButton(onOpenWebClick)
    RecentDecksSection(recentDecks, onOpenDeckClick)
}
