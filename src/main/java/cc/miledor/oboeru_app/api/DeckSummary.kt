package cc.miledor.oboeru_app.api

import kotlinx.serialization.Serializable

/**
 * A recently studied deck. Missing keys decode as empty strings.
 */
@Serializable
data class DeckSummary(
    val name: String = "",
    val url: String = "",
)
