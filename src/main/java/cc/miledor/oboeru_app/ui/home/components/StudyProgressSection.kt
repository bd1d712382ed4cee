/*
 * Builds a home-screen card that summarizes study accuracy from weekly progress data, or from the
 * last single study session when weekly data is absent or empty. buildSnapshot turns the two
 * nullable API responses into one ProgressSnapshot, or null when neither has usable data.
 * StudyProgressSection then shows either an empty message or ProgressContent, which lays out a
 * header, an animated ring, stat bars and a row of trend bars. Both snapshot builders clamp ratios
 * to 0..1 before any text or grade is derived from them. The snapshot is rebuilt on every
 * recomposition and is not remembered.
 */
package cc.miledor.oboeru_app.ui.home.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.WeeklyStudyDay
import cc.miledor.oboeru_app.api.WeeklyStudyProgressResponse
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One bar in the trend row; a null value means that day has no accuracy, and TrendBar draws it as
 * a short grey stub.
 */
private data class TrendPoint(
    val label: String,
    val value: Float?
)

/**
 * Display-ready values; both builders keep accuracyRatio within 0..1 and derive percentText and
 * gradeText from it, so the three always agree.
 */
private data class ProgressSnapshot(
    val subtitle: String,
    val accuracyRatio: Float,
    val percentText: String,
    val gradeText: String,
    val totalCards: Int,
    val correctCount: Int,
    val missCount: Int,
    val correctRatio: Float,
    val missRatio: Float,
    val trendTitle: String,
    val trendPoints: List<TrendPoint>
)

/**
 * Checks only the digit layout of the first ten characters of studiedAt, not whether month or day
 * is valid; the match is later compared as a plain string key.
 */
private val StudiedDatePattern = Regex("""\d{4}-\d{2}-\d{2}""")

@Composable
fun StudyProgressSection(
    lastStudy: LastStudyResponse?,
    weeklyProgress: WeeklyStudyProgressResponse?
) {
    /**
     * Null here means both responses were null or carried nothing worth showing.
     */
    val snapshot = buildSnapshot(
        lastStudy = lastStudy,
        weeklyProgress = weeklyProgress
    )

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        if (snapshot == null) {
            EmptyProgressState()
        } else {
            ProgressContent(snapshot = snapshot)
        }
    }
}

@Composable
private fun EmptyProgressState() {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "進捗",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = "まだ表示できる学習データがありません。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun ProgressContent(snapshot: ProgressSnapshot) {
    // Only the ring animates: it eases from the previous accuracy to the new one over 240 ms,
    // while the percent text, bars and trend read the snapshot directly and change at once.
    val animatedRatio = animateFloatAsState(
        targetValue = snapshot.accuracyRatio,
        animationSpec = tween(
            durationMillis = 240,
            easing = CubicBezierEasing(0.25f, 1f, 0.5f, 1f)
        ),
        label = "study_progress"
    )

    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "直近の学習進捗",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall
                )
                Text(
                    text = snapshot.subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = snapshot.percentText,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineSmall,
                    fontFamily = FontFamily.Monospace
                )
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Text(
                        text = snapshot.gradeText,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            ProgressRing(
                progress = animatedRatio.value,
                percentText = snapshot.percentText
            )

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Count-based bars need a positive card total; both builders clamp negative totals
                // to 0, so that case shows a single accuracy bar and a note that counts are
                // missing.
                if (snapshot.totalCards > 0) {
                    StatBar(
                        label = "正解 ${snapshot.correctCount}",
                        ratio = snapshot.correctRatio,
                        color = MaterialTheme.colorScheme.primary
                    )
                    StatBar(
                        label = "ミス ${snapshot.missCount}",
                        ratio = snapshot.missRatio,
                        color = MaterialTheme.colorScheme.error
                    )
                    Text(
                        text = "出題 ${snapshot.totalCards}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace
                    )
                } else {
                    StatBar(
                        label = "正答率",
                        ratio = snapshot.accuracyRatio,
                        color = MaterialTheme.colorScheme.primary
                    )
                    Text(
                        text = "正答数データは未取得です",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }

        TrendRow(
            title = snapshot.trendTitle,
            points = snapshot.trendPoints
        )
    }
}

@Composable
private fun ProgressRing(progress: Float, percentText: String) {
    Box(
        modifier = Modifier.size(104.dp),
        contentAlignment = Alignment.Center
    ) {
        // The lambda reads the animated value, so the ring redraws on each animation frame.
        CircularProgressIndicator(
            progress = { progress },
            modifier = Modifier.size(104.dp),
            color = MaterialTheme.colorScheme.primary,
            strokeWidth = 10.dp,
            trackColor = MaterialTheme.colorScheme.surface
        )
        Text(
            text = percentText,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleMedium,
            fontFamily = FontFamily.Monospace
        )
    }
}

@Composable
private fun StatBar(label: String, ratio: Float, color: Color) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        LinearProgressIndicator(
            progress = { ratio.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = color,
            trackColor = MaterialTheme.colorScheme.surface
        )
    }
}

@Composable
private fun TrendRow(title: String, points: List<TrendPoint>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        // SpaceBetween spreads whatever number of points arrives; the weekly path can supply any
        // count of days, the fallback path exactly seven.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            points.forEach { point ->
                TrendBar(label = point.label, value = point.value)
            }
        }
    }
}

@Composable
private fun TrendBar(label: String, value: Float?) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.width(12.dp).height(44.dp),
            contentAlignment = Alignment.BottomCenter
        ) {
            Surface(
                modifier = Modifier.width(12.dp).height(44.dp),
                shape = RoundedCornerShape(6.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
            ) {}

            // A null value stays null here, which selects both the minimum height and the grey
            // colour below.
            val normalized = value?.coerceIn(0f, 1f)
            // Height runs from 4 dp to 44 dp: a value of 0.5 gives 4 + 20 = 24 dp, 1.0 gives 44 dp
            // and fills the track, and null gives a 4 dp stub.
            val dynamicHeight = when {
                normalized != null -> (4f + normalized * 40f).dp
                else -> 4.dp
            }
            Surface(
                modifier = Modifier.width(8.dp).height(dynamicHeight),
                shape = RoundedCornerShape(6.dp),
                color = if (value != null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.32f)
            ) {}
        }
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace
        )
    }
}

/**
 * Weekly data wins whenever it yields a snapshot; the last study is used only when weekly is null
 * or toSnapshot returned null.
 */
private fun buildSnapshot(
    lastStudy: LastStudyResponse?,
    weeklyProgress: WeeklyStudyProgressResponse?
): ProgressSnapshot? {
    val fromWeekly = weeklyProgress?.toSnapshot(study = lastStudy)
    if (fromWeekly != null) {
        return fromWeekly
    }
    return lastStudy?.toFallbackSnapshot()
}

private fun WeeklyStudyProgressResponse.toSnapshot(study: LastStudyResponse?): ProgressSnapshot? {
    // Days with a null or blank date are dropped, and the rest are sorted as text, which is
    // chronological for zero-padded yyyy-MM-dd strings.
    val sortedDaily = daily
        .filter { !it.date.isNullOrBlank() }
        .sortedBy { it.date }

    // Negative counts become 0, and correct is capped at the total, so a total of 10 with 12
    // correct counts as 10 correct.
    val totalCards = summary.totalCards.coerceAtLeast(0)
    val correctCount = summary.correctCount.coerceAtLeast(0)
    val correct = when {
        totalCards > 0 -> correctCount.coerceAtMost(totalCards)
        else -> correctCount
    }

    val correctRatio = when {
        totalCards > 0 -> correct.toFloat() / totalCards.toFloat()
        else -> null
    }
    val studyAccuracyRatio = study?.accuracyRatioFromLastStudy()
    val weeklyAccuracyRatio = summary.accuracy?.toFloat()
    // Precedence is the summary accuracy, then correct / total, then the last study's ratio, then
    // 0; with no summary accuracy and 8 of 10 correct this gives 0.8.
    val resolvedRatio = (weeklyAccuracyRatio
        ?: correctRatio
        ?: studyAccuracyRatio
        ?: 0f).coerceIn(0f, 1f)

    // Returns null only when no day had a session, there are no cards and the ratio is zero, which
    // lets buildSnapshot fall back to the last study.
    if (sortedDaily.none { it.sessionCount > 0 } && totalCards == 0 && resolvedRatio <= 0f) {
        return null
    }

    val topicName = study?.topic?.name?.takeIf { it.isNotBlank() }
    val deckName = study?.deck?.name?.takeIf { it.isNotBlank() }
    // Shows "topic / deck" when either name is present; otherwise it names a day span of at least
    // 7, so 3 daily entries still read as 7 days and 10 entries as 10.
    val subtitle = listOfNotNull(topicName, deckName)
        .joinToString(" / ")
        .ifBlank { "過去${sortedDaily.size.coerceAtLeast(7)}日の学習" }

    // Without a card total there is no basis for misses, so the count is 0.
    val miss = if (totalCards > 0) {
        (totalCards - correct).coerceAtLeast(0)
    } else {
        0
    }

    // Real daily entries give one point each; with none, a seven-day row is synthesized where only
    // the studied day, if it falls in that week, carries the ratio.
    val points = if (sortedDaily.isNotEmpty()) {
        sortedDaily.map { it.toTrendPoint() }
    } else {
        buildFallbackTrendPoints(
            studiedAt = study?.studiedAt,
            ratio = resolvedRatio
        )
    }

    return ProgressSnapshot(
        subtitle = subtitle,
        accuracyRatio = resolvedRatio,
        percentText = "${(resolvedRatio * 100f).roundToInt()}%",
        gradeText = gradeText(resolvedRatio),
        totalCards = totalCards,
        correctCount = correct,
        missCount = miss,
        correctRatio = if (totalCards > 0) {
            // Repeats the capped correct / total computed above.
            correct.toFloat() / totalCards.toFloat()
        } else {
            // Without counts the bars fall back to the ratio and its complement, so 0.7 gives 0.7
            // correct and 0.3 miss.
            resolvedRatio
        },
        missRatio = if (totalCards > 0) {
            miss.toFloat() / totalCards.toFloat()
        } else {
            1f - resolvedRatio
        },
        trendTitle = "直近${sortedDaily.size.takeIf { it > 0 } ?: 7}日トレンド",
        trendPoints = points
    )
}

/**
 * Single-session fallback; it returns null only when there is no studied date, no cards and a zero
 * ratio.
 */
private fun LastStudyResponse.toFallbackSnapshot(): ProgressSnapshot? {
    // Null counts become 0 and negatives are clamped, matching the handling in the weekly path.
    val totalCards = (totalCards ?: 0).coerceAtLeast(0)
    val correctCount = (correctCount ?: 0).coerceAtLeast(0)
    val correct = when {
        totalCards > 0 -> correctCount.coerceAtMost(totalCards)
        else -> correctCount
    }
    // The ratio comes from counts first and from the accuracy field second, through
    // accuracyRatioFromLastStudy.
    val ratio = (accuracyRatioFromLastStudy() ?: 0f).coerceIn(0f, 1f)
    if (studiedAt.isNullOrBlank() && totalCards <= 0 && ratio <= 0f) {
        return null
    }
    val topicName = topic?.name?.takeIf { it.isNotBlank() }
    val deckName = deck?.name?.takeIf { it.isNotBlank() }
    val subtitle = listOfNotNull(topicName, deckName)
        .joinToString(" / ")
        .ifBlank { "最近の学習" }

    val miss = (totalCards - correct).coerceAtLeast(0)
    return ProgressSnapshot(
        subtitle = subtitle,
        accuracyRatio = ratio,
        percentText = "${(ratio * 100f).roundToInt()}%",
        gradeText = gradeText(ratio),
        totalCards = totalCards,
        correctCount = correct,
        missCount = miss,
        correctRatio = if (totalCards > 0) {
            correct.toFloat() / totalCards.toFloat()
        } else {
            ratio
        },
        missRatio = if (totalCards > 0) {
            miss.toFloat() / totalCards.toFloat()
        } else {
            1f - ratio
        },
        trendTitle = "直近7日トレンド（単発データ）",
        trendPoints = buildFallbackTrendPoints(studiedAt, ratio)
    )
}

/**
 * Unlike the weekly summary, counts take priority over the accuracy field here: 3 correct of 4
 * gives 0.75 whatever accuracy says.
 */
private fun LastStudyResponse.accuracyRatioFromLastStudy(): Float? {
    val totalCards = (totalCards ?: 0).coerceAtLeast(0)
    val correctCount = (correctCount ?: 0).coerceAtLeast(0)
    val ratioFromCounts = if (totalCards > 0) {
        // Correct is capped at the total first, so the quotient cannot exceed 1.
        correctCount.coerceAtMost(totalCards).toFloat() / totalCards.toFloat()
    } else {
        null
    }
    val ratio = ratioFromCounts ?: accuracy?.toFloat()
    return ratio?.coerceIn(0f, 1f)
}

private fun WeeklyStudyDay.toTrendPoint(): TrendPoint {
    val label = dayLabel(date)
    // A missing accuracy stays null so the bar renders as an empty stub, not as zero.
    val accuracy = accuracy?.toFloat()?.coerceIn(0f, 1f)
    return TrendPoint(label = label, value = accuracy)
}

/**
 * Produces seven points, oldest first, from six days ago through today in the device's time zone.
 */
private fun buildFallbackTrendPoints(studiedAt: String?, ratio: Float): List<TrendPoint> {
    // Only the first ten characters are compared, so any time part after the date is ignored; a
    // malformed prefix gives null and every point stays empty.
    val studiedDate = studiedAt?.take(10)?.takeIf { StudiedDatePattern.matches(it) }
    // The calendar is set to local midnight, and each day below is a clone shifted back by i days.
    val calendar = Calendar.getInstance()
    calendar.set(Calendar.HOUR_OF_DAY, 0)
    calendar.set(Calendar.MINUTE, 0)
    calendar.set(Calendar.SECOND, 0)
    calendar.set(Calendar.MILLISECOND, 0)
    // New formatters are made on each call because SimpleDateFormat is not thread-safe; Locale.US
    // keeps the key in ASCII digits, and the "E" pattern with Locale.JAPAN gives short Japanese
    // weekday names.
    val keyFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val labelFormatter = SimpleDateFormat("E", Locale.JAPAN)
    val points = mutableListOf<TrendPoint>()
    // Counting i down from 6 to 0 puts the oldest day first, matching the ascending order of the
    // weekly daily list.
    for (i in 6 downTo 0) {
        val day = calendar.clone() as Calendar
        day.add(Calendar.DAY_OF_YEAR, -i)
        val key = keyFormatter.format(day.time)
        val label = labelFormatter.format(day.time)
        // A point gets the ratio only when its yyyy-MM-dd key equals the studied date, so a
        // session outside this week leaves all seven points null.
        val value = if (key == studiedDate) ratio else null
        points.add(TrendPoint(label = label, value = value))
    }
    return points
}

/**
 * Weekday label for a daily entry: "--" for a null or blank date, the weekday name when the text
 * parses, and otherwise the last two characters of the raw text.
 */
private fun dayLabel(dateText: String?): String {
    if (dateText.isNullOrBlank()) {
        return "--"
    }
    val keyFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val labelFormatter = SimpleDateFormat("E", Locale.JAPAN)
    // runCatching turns a parse exception into null, which triggers the last-two-characters
    // fallback.
    val date = runCatching { keyFormatter.parse(dateText) }.getOrNull()
        ?: return dateText.takeLast(2)
    return labelFormatter.format(date)
}

/**
 * Thresholds are inclusive and checked from the top down: 0.9 is Excellent, 0.75 is Good, 0.6 is
 * Keep Going, and 0.74 falls to Keep Going.
 */
private fun gradeText(ratio: Float): String {
    return when {
        ratio >= 0.9f -> "Excellent"
        ratio >= 0.75f -> "Good"
        ratio >= 0.6f -> "Keep Going"
        else -> "Needs Work"
    }
}
