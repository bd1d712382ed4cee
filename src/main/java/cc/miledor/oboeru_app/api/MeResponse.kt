/*
 * Decodes a user profile whose name may sit at top level or nested under user; absent keys become
 * null.
 */
package cc.miledor.oboeru_app.api

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val name: String? = null,
    val username: String? = null,
    val user: NestedUser? = null,
) {
    @Serializable
    data class NestedUser(
        val name: String? = null,
    )
}
