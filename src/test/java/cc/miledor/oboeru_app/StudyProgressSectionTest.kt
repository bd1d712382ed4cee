/*
 * Renders StudyProgressSection alone with chosen last-session and weekly data, then checks which
 * texts appear for each case. The cases are a weekly summary preferred over the last session, the
 * last session when weekly data is null, a summary with accuracy but no counts, and nothing to
 * show.
 */
package cc.miledor.oboeru_app

import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.WeeklyStudyDay
import cc.miledor.oboeru_app.api.WeeklyStudyProgressResponse
import cc.miledor.oboeru_app.api.WeeklyStudySummary
import cc.miledor.oboeru_app.ui.home.components.StudyProgressSection
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StudyProgressSectionTest : AppTest() {
    /**
     * Three of four correct gives 75% wherever the section falls back to this session.
     */
    private val lastStudy = LastStudyResponse(
        studiedAt = "2026-12-14T19:40:00+09:00",
        topic = LastStudyResponse.NamedItem("て形"),
        deck = LastStudyResponse.NamedItem("JLPT N3 動詞"),
        totalCards = 4,
        correctCount = 3,
    )

    /**
     * Reads the texts only once some are shown, so the assertions never run against an undrawn
     * screen.
     */
    private fun show(lastStudy: LastStudyResponse?, weekly: WeeklyStudyProgressResponse?): List<String> {
        showContent { StudyProgressSection(lastStudy, weekly) }
        waitUntil { screenTexts().isNotEmpty() }
        return screenTexts()
    }

    @Test
    fun weeklySummaryWinsOverLastSession() {
        val weekly = WeeklyStudyProgressResponse(
            summary = WeeklyStudySummary(totalSessions = 2, totalCards = 10, correctCount = 9, accuracy = 0.9),
            daily = listOf(WeeklyStudyDay(date = "2026-12-14", sessionCount = 2, totalCards = 10, correctCount = 9, accuracy = 0.9)),
        )
        val texts = show(lastStudy, weekly)
        // Nine of ten gives 90% and one miss, overriding the session's 75%. The topic and deck
        // still come from the last session, and one daily entry yields the one-day trend label.
        assertTrue(texts.containsAll(listOf("90%", "Excellent", "て形 / JLPT N3 動詞", "正解 9", "ミス 1", "直近1日トレンド")))
    }

    @Test
    fun lastSessionStandsInWithoutWeeklyData() {
        val texts = show(lastStudy, null)
        // With weekly data null, the session's 3 of 4 gives 75%, and the trend label marks a
        // single data point.
        assertTrue(texts.containsAll(listOf("75%", "Good", "正解 3", "直近7日トレンド（単発データ）")))
    }

    @Test
    fun weeklyAccuracyWithoutCountsShowsSingleBar() {
        // An accuracy of 0.6 with no counts still shows 60%, but no correct-count line.
        val texts = show(null, WeeklyStudyProgressResponse(summary = WeeklyStudySummary(accuracy = 0.6)))
        assertTrue(texts.containsAll(listOf("60%", "Keep Going", "過去7日の学習", "正答数データは未取得です")))
        assertFalse(texts.any { it.startsWith("正解") })
    }

    @Test
    fun nothingToShowGivesEmptyState() {
        assertTrue("まだ表示できる学習データがありません。" in show(null, WeeklyStudyProgressResponse()))
    }
}
