/*
 * Drives the login through MainActivity: the button saving a verifier and opening the authorize
 * URL, the callback arriving through onNewIntent, a restore from saved tokens, and the messages
 * for broken callbacks. It also covers recreation not sending the code a second time, and the
 * restore path's refresh, fallback and network failure.
 */
package cc.miledor.oboeru_app

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import cc.miledor.oboeru_app.api.TokenApiResponse
import cc.miledor.oboeru_app.auth.PkceHelper
import cc.miledor.oboeru_app.auth.TokenStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class LoginTest : AppTest() {

    /**
     * Builds a callback intent on the app's redirect URI with the given query, such as
     * "?code=abc".
     */
    private fun callback(query: String) = Intent(Intent.ACTION_VIEW, Uri.parse("cc.miledor.oboeru://callback$query"))

    /** Launches MainActivity, waits for the text and closes it again. */
    private fun launchShowing(text: String) {
        val controller = launch()
        waitForText(text)
        // Destroying the activity drops its texts from screenTexts, so the next launch is checked
        // on its own.
        controller.pause().stop().destroy()
    }

    @Test
    fun loginButtonSavesVerifierAndOpensAuthorizeUrl() {
        val activity = launch().get()
        waitForText("Not logged in")
        click("ログイン")

        val authorize = shadowOf(activity).nextStartedActivity.data!!
        assertTrue(authorize.toString().startsWith(server.baseUrl + "/oauth/authorize?"))
        val verifier = TokenStore.getCodeVerifier(context)!!
        // The challenge in the URL belongs to the saved verifier, so a later exchange can prove
        // it.
        assertEquals(PkceHelper.generateCodeChallenge(verifier), authorize.getQueryParameter("code_challenge"))
        assertEquals("S256", authorize.getQueryParameter("code_challenge_method"))
    }

    @Test
    fun redirectThroughOnNewIntentFinishesLogin() {
        val controller = launch()
        waitForText("Not logged in")
        click("ログイン")
        val authorize = shadowOf(controller.get()).nextStartedActivity.dataString!!

        // The redirect reaches the running activity through onNewIntent rather than a new launch.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(followAuthorize(authorize))))
        waitForText("こんにちは、山田 花子")
        assertNotNull(TokenStore.getAccessToken(context))
        // The verifier is cleared once it has been used.
        assertNull(TokenStore.getCodeVerifier(context))
    }

    @Test
    fun savedTokensRestoreTheDashboard() {
        logInDirectly()
        launch()
        waitForText("こんにちは、山田 花子")
    }

    @Test
    fun loginMistakesAreShown() {
        val controller = launch()
        waitForText("Not logged in")
        // The callback has no code parameter at all.
        controller.newIntent(callback(""))
        waitForText("Error: no code in callback")
        // The callback has a code, but no verifier is saved to exchange it with.
        controller.newIntent(callback("?code=abc"))
        waitForText("Error: code verifier not found. Retry login.")
        TokenStore.saveCodeVerifier(context, PkceHelper.generateCodeVerifier())
        controller.newIntent(callback("?code=abc"))
        // With a verifier saved, the stub rejects the unknown code, and its error description is
        // shown.
        waitForText("Error: The authorization code is invalid or already used.")
    }

    @Test
    fun recreatedActivityDoesNotReuseTheCode() {
        TokenStore.saveCodeVerifier(context, PkceHelper.generateCodeVerifier())
        val controller = launch(callback("?code=abc"))
        waitForText("Error: The authorization code is invalid or already used.")
        // The recreated instance gets the same intent but must not send the code again, so it
        // lands on the signed-out state. It is added to activities so that screenTexts reads it.
        activities += controller.recreate().get()
        waitForText("Not logged in")
    }

    @Test
    fun restoreRefreshesOnceOrFallsBack() {
        logInDirectly()
        val expired = TokenStore.getAccessToken(context)
        server.now += Duration.ofHours(2)
        launchShowing("こんにちは、山田 花子")
        // A refreshed access token was saved during the restore.
        assertNotEquals(expired, TokenStore.getAccessToken(context))

        // Tokens the stub never issued are rejected on the fetch and again on the refresh, so both
        // are cleared.
        TokenStore.save(context, TokenApiResponse(accessToken = "unknown", refreshToken = "unknown"))
        launchShowing("Not logged in")
        assertNull(TokenStore.getAccessToken(context))
        assertNull(TokenStore.getRefreshToken(context))

        logInDirectly()
        val stopped = StubServer().start()
        System.setProperty("oboeru.baseUrl", stopped.baseUrl)
        // Starting and then stopping a stub leaves a base URL nothing listens on, so the restore
        // fails with a connection error rather than a rejection.
        stopped.stop()
        launchShowing("Error: login check failed (")
    }
}
