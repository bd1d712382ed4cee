/*
 * Holds one day's study totals decoded from JSON, with snake_case keys mapped to camelCase
 * properties.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing count keys decode as 0, while a missing date or accuracy stays null rather than becoming
 * zero.
 */
@Serializable
data class WeeklyStudyDay(
    val date: String? = null,
    @SerialName("session_count") val sessionCount: Int = 0,
    @SerialName("total_cards") val totalCards: Int = 0,
    @SerialName("correct_count") val correctCount: Int = 0,
    val accuracy: Double? = null
)
