/*
 * Decodes an access and refresh token pair from snake_case JSON keys; a missing key gives an empty
 * string.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenApiResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String = ""
)
