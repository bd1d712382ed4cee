// Stand-in for the app's web server, which can't be had here: the OAuth 2 endpoints (authorization
// code with PKCE, refresh) and the study API that OboeruClient calls, on a loopback port, answering
// from a data file (stubs/data.json by default). The authorize endpoint stands in for the sign-in
// page: it approves the data file's one user at once.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID

class StubServer(
    dataFile: File = File("stubs/data.json"),
    private val tokenLifetime: Duration = Duration.ofHours(1),
) {
    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val sessions = data.getValue("sessions").jsonArray.map { it.jsonObject }
        .sortedByDescending { OffsetDateTime.parse(it.string("studied_at")).toInstant() }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val codeChallenges = mutableMapOf<String, String>()
    private val accessTokens = mutableMapOf<String, Instant>()
    private val refreshTokens = mutableSetOf<String>()

    /** The server's clock; tests move it on to let access tokens expire. */
    @Volatile
    var now: Instant = Instant.now()

    /** While true, the token endpoint answers 503, as in a passing outage. */
    @Volatile
    var tokenEndpointDown = false

    val baseUrl: String get() = "http://${server.address.hostString}:${server.address.port}"

    fun start(): StubServer = apply {
        server.createContext("/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = parseForm(exchange.requestURI.rawQuery)
        when (exchange.requestURI.path) {
            "/oauth/authorize" -> authorize(exchange, query)
            "/oauth/token" -> if (tokenEndpointDown) {
                send(exchange, 503, error("temporarily_unavailable", "The server is temporarily unavailable."))
            } else {
                token(exchange, parseForm(exchange.requestBody.readBytes().decodeToString()))
            }
            else -> {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val expiry = accessTokens[token]
                if (expiry == null || !now.isBefore(expiry)) {
                    return send(exchange, 401, error("invalid_token", "The access token is expired or unknown."))
                }
                when (exchange.requestURI.path) {
                    "/api/me" -> send(exchange, 200, data.getValue("user"))
                    "/api/decks/recent" -> send(exchange, 200, recentDecks())
                    "/api/study/last" -> send(exchange, 200, lastStudy())
                    "/api/study/weekly" -> send(exchange, 200, weekly(query["days"]!!.toInt(), ZoneId.of(query["timezone"])))
                    else -> send(exchange, 404, error("not_found", "No such endpoint."))
                }
            }
        }
    }

    /**
     * Accepts any client_id and redirect_uri without checking them, where OAuth 2 requires a
     * server to identify the client and validate the redirect URI before issuing a code.
     */
    private fun authorize(exchange: HttpExchange, query: Map<String, String>) {
        val challenge = query["code_challenge"]
        val redirectUri = query["redirect_uri"]
        if (query["response_type"] != "code" || redirectUri == null || challenge == null ||
            query["code_challenge_method"] != "S256"
        ) {
            return send(exchange, 400, error("invalid_request", "A code request with an S256 challenge is required."))
        }
        val code = UUID.randomUUID().toString()
        codeChallenges[code] = challenge
        val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        exchange.responseHeaders.add("Location", "$redirectUri?code=$code$state")
        exchange.sendResponseHeaders(302, -1)
    }

    /**
     * The code exchange ignores client_id and redirect_uri. OAuth 2 requires a server to check
     * both against the authorization request.
     */
    private fun token(exchange: HttpExchange, form: Map<String, String>) {
        when (form["grant_type"]) {
            "authorization_code" -> {
                val challenge = codeChallenges.remove(form["code"])
                    ?: return send(exchange, 400, error("invalid_grant", "The authorization code is invalid or already used."))
                val verifier = form["code_verifier"].orEmpty()
                val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
                if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) {
                    return send(exchange, 400, error("invalid_grant", "The code verifier does not match the challenge."))
                }
            }
            "refresh_token" -> if (!refreshTokens.remove(form["refresh_token"])) {
                return send(exchange, 400, error("invalid_grant", "The refresh token is invalid."))
            }
            else -> return send(exchange, 400, error("unsupported_grant_type", "Unsupported grant type."))
        }
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = now + tokenLifetime
        refreshTokens += refresh
        send(exchange, 200, buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "Bearer")
            put("expires_in", tokenLifetime.seconds)
        })
    }

    private fun recentDecks(): JsonElement {
        val decks = data.getValue("decks").jsonArray.map { it.jsonObject }
        val order = sessions.map { it.string("deck") }.distinct()
        return JsonArray(order.mapNotNull { id -> decks.firstOrNull { it.string("id") == id } })
    }

    private fun lastStudy(): JsonElement {
        val session = sessions.firstOrNull() ?: return JsonObject(emptyMap())
        val deck = data.getValue("decks").jsonArray.map { it.jsonObject }
            .firstOrNull { it.string("id") == session.string("deck") }
        val total = session.getValue("total_cards").jsonPrimitive.int
        val correct = session.getValue("correct_count").jsonPrimitive.int
        return buildJsonObject {
            put("studied_at", session.string("studied_at"))
            put("topic", buildJsonObject { put("name", session.string("topic")) })
            put("deck", buildJsonObject { put("name", deck?.string("name")) })
            put("total_cards", total)
            put("correct_count", correct)
            put("accuracy", accuracy(correct, total))
        }
    }

    private fun weekly(days: Int, zone: ZoneId): JsonElement {
        val today = LocalDate.ofInstant(now, zone)
        val dates = (days - 1 downTo 0).map { today.minusDays(it.toLong()) }
        val byDate = sessions.groupBy { OffsetDateTime.parse(it.string("studied_at")).atZoneSameInstant(zone).toLocalDate() }
        var totalSessions = 0
        var totalCards = 0
        var totalCorrect = 0
        val daily = dates.map { date ->
            val daySessions = byDate[date].orEmpty()
            val cards = daySessions.sumOf { it.getValue("total_cards").jsonPrimitive.int }
            val correct = daySessions.sumOf { it.getValue("correct_count").jsonPrimitive.int }
            totalSessions += daySessions.size
            totalCards += cards
            totalCorrect += correct
            buildJsonObject {
                put("date", date.toString())
                put("session_count", daySessions.size)
                put("total_cards", cards)
                put("correct_count", correct)
                put("accuracy", accuracy(correct, cards))
            }
        }
        return buildJsonObject {
            put("summary", buildJsonObject {
                put("total_sessions", totalSessions)
                put("total_cards", totalCards)
                put("correct_count", totalCorrect)
                put("accuracy", accuracy(totalCorrect, totalCards))
            })
            put("daily", JsonArray(daily))
            put("generated_at", OffsetDateTime.ofInstant(now, zone).toString())
        }
    }

    private fun accuracy(correct: Int, total: Int): JsonElement =
        if (total > 0) JsonPrimitive(correct.toDouble() / total) else JsonNull

    private fun error(code: String, description: String) = buildJsonObject {
        put("error", code)
        put("error_description", description)
    }

    private fun send(exchange: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun JsonObject.string(key: String): String = getValue(key).jsonPrimitive.content

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split("&")
        .filter { it.contains("=") }
        .associate { pair ->
            val (key, value) = pair.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
