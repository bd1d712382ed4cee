/*
 * Holds a study session decoded from JSON; each field defaults to null, so absent keys decode as
 * null.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LastStudyResponse(
    @SerialName("studied_at") val studiedAt: String? = null,
    val topic: NamedItem? = null,
    val deck: NamedItem? = null,
    val accuracy: Double? = null,
    @SerialName("total_cards") val totalCards: Int? = null,
    @SerialName("correct_count") val correctCount: Int? = null,
) {
    /**
     * Topic and deck both use this name-only shape.
     */
    @Serializable
    data class NamedItem(val name: String? = null)
}
