/*
 * Runs a PKCE OAuth login in a custom tab, takes the redirect, exchanges its code for tokens, then
 * loads the user's home data into Compose state that HomeScreen renders. On creation the activity
 * either handles a callback intent or restores a stored session. When the API reports an auth
 * error, it falls back to one refresh-token attempt. Network work runs in IO coroutines, and state
 * writes inside them switch to the main thread first. The verifier made by startLogin is persisted
 * before the browser opens, because the callback may reach a recreated activity.
 */
package cc.miledor.oboeru_app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.glance.appwidget.updateAll
import cc.miledor.oboeru_app.api.AuthException
import cc.miledor.oboeru_app.api.DeckSummary
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.MeResponse
import cc.miledor.oboeru_app.api.OboeruClient
import cc.miledor.oboeru_app.api.WeeklyStudyProgressResponse
import cc.miledor.oboeru_app.auth.PkceHelper
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.ui.home.HomeScreen
import cc.miledor.oboeru_app.ui.theme.Oboeru_appTheme
import cc.miledor.oboeru_app.widget.HomeWidget
import cc.miledor.oboeru_app.widget.HomeWidgetUpdateScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.TimeZone

class MainActivity : ComponentActivity() {

    /**
     * In-memory copy of the PKCE verifier, used by handleIntent only when TokenStore holds none,
     * so it helps only within the same activity instance.
     */
    private var codeVerifier = ""

    /**
     * Compose-observed state read by HomeScreen; coroutines change it only inside
     * withContext(Dispatchers.Main), and each change recomposes the screen.
     */
    private var statusText by mutableStateOf("Not logged in")
    private var userName by mutableStateOf<String?>(null)
    private var recentDecks by mutableStateOf<List<DeckSummary>>(emptyList())
    private var latestStudy by mutableStateOf<LastStudyResponse?>(null)
    private var weeklyProgress by mutableStateOf<WeeklyStudyProgressResponse?>(null)
    /**
     * Starts true so the screen shows a checking state; each path started from onCreate ends by
     * setting it false, directly or once its coroutine finishes.
     */
    private var isSessionChecking by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // restoreSession runs only when no token exchange was started, so the exchange and the
        // session check never both run from onCreate. A recreated activity keeps its first intent,
        // whose one-time code was already handled, so it only restores the session.
        if (savedInstanceState != null || !handleIntent(intent)) {
            restoreSession()
        }
        HomeWidgetUpdateScheduler.schedule(this)

        setContent {
            val uriHandler = LocalUriHandler.current
            Oboeru_appTheme {
                // The login button calls startLogin, and a deck click opens that deck's url
                // through the composition's URI handler.
                HomeScreen(
                    statusText = statusText,
                    userName = userName,
                    recentDecks = recentDecks,
                    lastStudy = latestStudy,
                    weeklyProgress = weeklyProgress,
                    isCheckingLogin = isSessionChecking,
                    onLoginClick = ::startLogin,
                    onOpenWebClick = { uriHandler.openUri("https://app.example") },
                    onOpenDeckClick = { deck -> uriHandler.openUri(deck.url) }
                )
            }
        }
    }

    /**
     * A redirect that arrives while this instance is alive comes here; the result is ignored, so
     * an intent that is not a callback leaves the state as it is.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun startLogin() {
        // A fresh verifier is made for each attempt and saved before the tab opens, so the
        // callback can still find it if the activity is recreated meanwhile.
        codeVerifier = PkceHelper.generateCodeVerifier()
        TokenStore.saveCodeVerifier(this, codeVerifier)

        // Only the challenge derived from the verifier goes into the authorize URL; the verifier
        // itself is sent later with the code.
        val codeChallenge = PkceHelper.generateCodeChallenge(codeVerifier)
        val authorizeUrl = OboeruClient.buildAuthorizeUrl(codeChallenge)

        val customTabsIntent = CustomTabsIntent.Builder().build()
        customTabsIntent.launchUrl(this, Uri.parse(authorizeUrl))
    }

    // Handles the OAuth redirect; returns true when a token exchange was started.
    private fun handleIntent(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (data.scheme != "cc.miledor.oboeru" || data.host != "callback") {
            return false
        }

        val code = data.getQueryParameter("code")
        if (code == null) {
            // When called from onCreate, this false return still leads to restoreSession, which
            // always sets its own statusText and so replaces this message.
            statusText = "Error: no code in callback"
            isSessionChecking = false
            return false
        }

        // The persisted verifier takes priority over the field, because it survives activity
        // recreation.
        val verifier = TokenStore.getCodeVerifier(this) ?: codeVerifier
        if (verifier.isBlank()) {
            statusText = "Error: code verifier not found. Retry login."
            isSessionChecking = false
            return false
        }

        isSessionChecking = true
        statusText = "Exchanging token..."
        // Tokens are saved and the verifier cleared before the widget refresh and the home-data
        // fetch, so a later failure in the catch still leaves the new tokens stored.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val tokenResponse = OboeruClient.exchangeCodeForToken(code, verifier)
                TokenStore.save(this@MainActivity, tokenResponse)
                TokenStore.clearCodeVerifier(this@MainActivity)
                HomeWidget().updateAll(this@MainActivity)
                val uiData = fetchUserHomeData(tokenResponse.accessToken)
                withContext(Dispatchers.Main) {
                    userName = uiData.userName
                    recentDecks = uiData.recentDecks
                    latestStudy = uiData.latestStudy
                    weeklyProgress = uiData.weeklyProgress
                    statusText = "OK"
                    isSessionChecking = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    statusText = "Error: ${e.message}"
                    recentDecks = emptyList()
                    latestStudy = null
                    weeklyProgress = null
                    isSessionChecking = false
                }
            }
        }
        return true
    }

    /**
     * With no stored access token, the logged-out state is set at once, without any network call.
     */
    private fun restoreSession() {
        val token = TokenStore.getAccessToken(this)
        if (token == null) {
            statusText = "Not logged in"
            isSessionChecking = false
            return
        }

        isSessionChecking = true
        statusText = "Checking login status..."
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Only failures of fetchMe or fetchDecks can reach the catches below, since
                // fetchUserHomeData swallows errors from the optional fetches.
                val uiData = fetchUserHomeData(token)
                applyHomeData(uiData)
            } catch (_: AuthException) {
                tryRefreshAndRetry()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    userName = null
                    recentDecks = emptyList()
                    latestStudy = null
                    weeklyProgress = null
                    statusText = "Error: login check failed (${e.message ?: "unknown"})"
                    isSessionChecking = false
                }
            }
        }
    }

    /**
     * Runs inside restoreSession's IO coroutine and makes one refresh attempt; a failure after
     * refreshing is not retried again.
     */
    private suspend fun tryRefreshAndRetry() {
        val refreshToken = TokenStore.getRefreshToken(this)
        if (refreshToken == null) {
            withContext(Dispatchers.Main) {
                clearSessionState()
                statusText = "Not logged in"
                isSessionChecking = false
            }
            return
        }

        try {
            val refreshed = OboeruClient.refreshToken(refreshToken)
            TokenStore.save(this, refreshed)
            val uiData = fetchUserHomeData(refreshed.accessToken)
            applyHomeData(uiData)
        } catch (e: Exception) {
            // Only a rejected refresh clears the tokens; any other failure is reported and keeps
            // them.
            if (e is AuthException) TokenStore.clearTokens(this)
            withContext(Dispatchers.Main) {
                clearSessionState()
                statusText = if (e is AuthException) "Not logged in" else "Error: login check failed (${e.message ?: "unknown"})"
                isSessionChecking = false
            }
        }
    }

    /**
     * Shared success path for both the restore and the refresh flow, so both end in the same "OK"
     * state.
     */
    private suspend fun applyHomeData(uiData: HomeData) {
        withContext(Dispatchers.Main) {
            userName = uiData.userName
            recentDecks = uiData.recentDecks
            latestStudy = uiData.latestStudy
            weeklyProgress = uiData.weeklyProgress
            statusText = "OK"
            isSessionChecking = false
        }
    }

    /**
     * Resets only the data fields and leaves statusText and isSessionChecking to callers; both
     * callers run it inside withContext(Dispatchers.Main).
     */
    private fun clearSessionState() {
        userName = null
        recentDecks = emptyList()
        latestStudy = null
        weeklyProgress = null
    }

    /**
     * The calls run in sequence; an exception from fetchMe or fetchDecks propagates to the caller,
     * which decides between refresh and error.
     */
    private suspend fun fetchUserHomeData(accessToken: String): HomeData {
        val meResponse = OboeruClient.fetchMe(accessToken)
        val resolvedName = extractUserName(meResponse)
        val decks = OboeruClient.fetchDecks(accessToken)
        // Latest study and weekly progress are optional; failures leave them null.
        val latest = runCatching { OboeruClient.fetchLastStudy(accessToken) }.getOrNull()
        // The device zone id, such as "Asia/Tokyo", is sent with a 7-day window so the server can
        // group the weekly progress by local days.
        val timezone = TimeZone.getDefault().id
        val weekly = runCatching {
            OboeruClient.fetchWeeklyStudyProgress(
                accessToken = accessToken,
                days = 7,
                timezone = timezone
            )
        }.getOrNull()
        return HomeData(
            userName = resolvedName,
            recentDecks = decks,
            latestStudy = latest,
            weeklyProgress = weekly
        )
    }

    /**
     * Snapshot built on the IO thread and applied to the state fields in a single main-thread
     * block.
     */
    private data class HomeData(
        val userName: String,
        val recentDecks: List<DeckSummary>,
        val latestStudy: LastStudyResponse?,
        val weeklyProgress: WeeklyStudyProgressResponse?
    )

    /**
     * Tries the top-level name, then the nested user.name, then username, and treats a blank
     * string like null. For example, name "  " with username "taro" gives "taro", and all three
     * missing gives "user".
     */
    private fun extractUserName(me: MeResponse): String {
        me.name?.takeIf { it.isNotBlank() }?.let { return it }
        me.user?.name?.takeIf { it.isNotBlank() }?.let { return it }
        me.username?.takeIf { it.isNotBlank() }?.let { return it }
        return "user"
    }
}
