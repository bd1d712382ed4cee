/*
 * Turns the app's server calls into suspend functions over HttpURLConnection. Each fetcher builds
 * a path and calls get, which sends the bearer token and decodes the body into the caller's type.
 * The two token calls go through postToken, which form-encodes their parameters and POSTs them.
 * Both paths end in request, the one place that opens a connection and turns the status into a
 * body or an exception. The lenient Json instance is the only shared state, and the base URL is
 * looked up again on every request.
 */
package cc.miledor.oboeru_app.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The web server's OAuth 2 endpoints and study API. The base URL is https://app.example unless the
 * system property oboeru.baseUrl names another server. Every call blocks on the IO dispatcher.
 */
object OboeruClient {
    private const val CLIENT_ID = "oboeru-android"
    /**
     * Sent both in the authorize URL and in the code exchange; OAuth requires the two to match, so
     * one constant serves both.
     */
    private const val REDIRECT_URI = "cc.miledor.oboeru://callback"

    /**
     * Unknown keys in a response are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A getter, not a stored value, so changing the property sends every later request to the new
     * server.
     */
    private val baseUrl: String
        get() = System.getProperty("oboeru.baseUrl") ?: "https://app.example"

    fun buildAuthorizeUrl(codeChallenge: String): String = "$baseUrl/oauth/authorize?" + formOf(
        "response_type" to "code",
        "client_id" to CLIENT_ID,
        "redirect_uri" to REDIRECT_URI,
        "code_challenge" to codeChallenge,
        "code_challenge_method" to "S256",
    )

    suspend fun exchangeCodeForToken(code: String, codeVerifier: String): TokenApiResponse = postToken(
        "grant_type" to "authorization_code",
        "code" to code,
        "code_verifier" to codeVerifier,
        "redirect_uri" to REDIRECT_URI,
        "client_id" to CLIENT_ID,
    )

    suspend fun refreshToken(refreshToken: String): TokenApiResponse = postToken(
        "grant_type" to "refresh_token",
        "refresh_token" to refreshToken,
        "client_id" to CLIENT_ID,
    )

    suspend fun fetchMe(accessToken: String): MeResponse = get("/api/me", accessToken)

    suspend fun fetchDecks(accessToken: String): List<DeckSummary> = get("/api/decks/recent", accessToken)

    suspend fun fetchLastStudy(accessToken: String): LastStudyResponse = get("/api/study/last", accessToken)

    /**
     * The timezone is URL-encoded as a query value, so a zone such as Asia/Tokyo goes out as
     * Asia%2FTokyo.
     */
    suspend fun fetchWeeklyStudyProgress(
        accessToken: String,
        days: Int,
        timezone: String
    ): WeeklyStudyProgressResponse =
        get("/api/study/weekly?" + formOf("days" to days.toString(), "timezone" to timezone), accessToken)

    /**
     * Reified, so each caller's return type picks the decoder; for fetchDecks that means a JSON
     * array.
     */
    private suspend inline fun <reified T> get(path: String, accessToken: String): T =
        json.decodeFromString(request(path, accessToken = accessToken))

    private suspend fun postToken(vararg params: Pair<String, String>): TokenApiResponse =
        json.decodeFromString(request("/oauth/token", form = formOf(*params)))

    /**
     * Only the values are encoded, using form rules (a space becomes +); the keys are the literal
     * names above.
     */
    private fun formOf(vararg params: Pair<String, String>): String =
        params.joinToString("&") { (key, value) -> "$key=${URLEncoder.encode(value, "UTF-8")}" }

    /**
     * Returns the body of a 2xx answer. A 401 or an OAuth invalid_grant answer (a rejected code or
     * refresh token) throws AuthException; any other status throws an IOException. The message is
     * the OAuth error_description, else its error, else the status.
     */
    private suspend fun request(path: String, accessToken: String? = null, form: String? = null): String =
        withContext(Dispatchers.IO) {
            val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
            try {
                connection.setRequestProperty("Accept", "application/json")
                accessToken?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
                // A form body switches the request to POST; without one it stays a GET.
                if (form != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    connection.outputStream.use { it.write(form.toByteArray()) }
                }
                val status = connection.responseCode
                if (status in 200..299) return@withContext connection.inputStream.bufferedReader().use { it.readText() }
                // A missing error stream reads as "", which fails to decode, so the message falls
                // back to something like "HTTP 500".
                val body = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val error = runCatching { json.decodeFromString<OAuthErrorResponse>(body) }.getOrNull()
                // For example, {"error":"invalid_grant","error_description":""} skips the blank
                // description, yields "invalid_grant" as the message and throws AuthException.
                val message = error?.errorDescription?.takeIf { it.isNotBlank() }
                    ?: error?.error?.takeIf { it.isNotBlank() } ?: "HTTP $status"
                throw if (status == 401 || error?.error == "invalid_grant") AuthException(message) else IOException(message)
            } finally {
                // Runs on success and on every throw, so no connection is left open.
                connection.disconnect()
            }
        }
}
