/*
 * Wraps one private SharedPreferences file, looked up from the given context on every call, so any
 * context of the app reads the same values.
 */
package cc.miledor.oboeru_app.auth

import android.content.Context
import cc.miledor.oboeru_app.api.TokenApiResponse

/**
 * Keeps the OAuth tokens and the PKCE verifier of a login in progress in the app's private
 * preferences, so they survive the activity being recreated and the app being restarted.
 */
object TokenStore {
    private const val PREFS_NAME = "oboeru_auth"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_CODE_VERIFIER = "code_verifier"

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Blank values count as absent, so a stored "" reads back as null.
     */
    private fun read(context: Context, key: String): String? =
        prefs(context).getString(key, null)?.takeIf { it.isNotBlank() }

    fun saveCodeVerifier(context: Context, codeVerifier: String) {
        // apply writes to disk in the background, but the next read already sees the new value.
        prefs(context).edit().putString(KEY_CODE_VERIFIER, codeVerifier).apply()
    }

    fun getCodeVerifier(context: Context): String? = read(context, KEY_CODE_VERIFIER)

    fun clearCodeVerifier(context: Context) {
        prefs(context).edit().remove(KEY_CODE_VERIFIER).apply()
    }

    /**
     * Both tokens go in one edit, so a read never pairs a new access token with an old refresh
     * token.
     */
    fun save(context: Context, tokens: TokenApiResponse) {
        prefs(context).edit()
            .putString(KEY_ACCESS_TOKEN, tokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, tokens.refreshToken)
            .apply()
    }

    fun getAccessToken(context: Context): String? = read(context, KEY_ACCESS_TOKEN)

    fun getRefreshToken(context: Context): String? = read(context, KEY_REFRESH_TOKEN)

    fun clearTokens(context: Context) {
        // The code verifier is left in place.
        prefs(context).edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).apply()
    }
}
