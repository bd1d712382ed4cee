/*
 * Carries weekly session, card and correct-answer totals read from snake_case JSON keys.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent counts decode as zero, but an absent accuracy decodes as null, so it stays distinct from
 * zero.
 */
@Serializable
data class WeeklyStudySummary(
    @SerialName("total_sessions") val totalSessions: Int = 0,
    @SerialName("total_cards") val totalCards: Int = 0,
    @SerialName("correct_count") val correctCount: Int = 0,
    val accuracy: Double? = null,
)
