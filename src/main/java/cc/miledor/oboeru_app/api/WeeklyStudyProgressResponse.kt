/*
 * Models weekly study progress as one summary plus a per-day list; absent JSON keys fall back to
 * empty defaults.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeeklyStudyProgressResponse(
    val summary: WeeklyStudySummary = WeeklyStudySummary(),
    val daily: List<WeeklyStudyDay> = emptyList(),
    @SerialName("generated_at") val generatedAt: String? = null,
)
