package cc.miledor.oboeru_app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cc.miledor.oboeru_app.api.OboeruClient
import cc.miledor.oboeru_app.auth.PkceHelper
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.ui.theme.Oboeru_appTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs each test against a fresh stub server on loopback, with OboeruClient pointed at it and a
 * synchronous test WorkManager, as the app's start would have initialised WorkManager.
 */
abstract class AppTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer

    @Before
    fun startServer() {
        server = StubServer().start()
        System.setProperty("oboeru.baseUrl", server.baseUrl)
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("oboeru.baseUrl")
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun showContent(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { Oboeru_appTheme(content) }
    }

    /** Idles the main looper, while the app's IO coroutines run, until the condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            Thread.sleep(20)
        }
    }

    fun hasText(text: String): Boolean =
        composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun waitForText(text: String) = waitUntil { hasText(text) }

    /** Signs in at the stub as the browser would and saves the tokens the app would keep. */
    fun logInDirectly() {
        val verifier = PkceHelper.generateCodeVerifier()
        val redirect = followAuthorize(OboeruClient.buildAuthorizeUrl(PkceHelper.generateCodeChallenge(verifier)))
        val code = android.net.Uri.parse(redirect).getQueryParameter("code")!!
        TokenStore.save(context, runBlocking { OboeruClient.exchangeCodeForToken(code, verifier) })
    }
}

/** Plays the browser: requests the authorize URL and returns the redirect it answers with. */
fun followAuthorize(authorizeUrl: String): String {
    val connection = URL(authorizeUrl).openConnection() as HttpURLConnection
    connection.instanceFollowRedirects = false
    return connection.getHeaderField("Location").also { connection.disconnect() }
}
