/*
 * Decodes an error body, mapping the JSON key error_description onto errorDescription; absent
 * fields default to null.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class OAuthErrorResponse(
    @SerialName("error_description")
    val errorDescription: String? = null,
    val error: String? = null,
)
