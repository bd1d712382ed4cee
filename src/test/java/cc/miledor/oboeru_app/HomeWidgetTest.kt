/*
 * Checks what the home widget draws in each account state: last session, sign-in prompt, no
 * history and fetch failure. It also checks that tapping the widget opens MainActivity, how token
 * refresh behaves, and that the periodic job draws a widget the receiver never drew. Each check
 * compares the widget's TextView texts.
 */
package cc.miledor.oboeru_app

import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import cc.miledor.oboeru_app.api.TokenApiResponse
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.widget.HomeWidgetUpdateScheduler
import cc.miledor.oboeru_app.widget.isTodayStudy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.io.File
import java.time.Duration
import java.time.OffsetDateTime

@RunWith(AndroidJUnit4::class)
class HomeWidgetTest : AppTest() {
    /**
     * The three lines for the stub's latest session, in view order; 20 of 25 is 80%.
     */
    private val lastSessionLines = listOf("て形", "JLPT N3 動詞", "20 / 25 (80%)")

    /**
     * Uses exact list equality, so a loading or stale view keeps the wait going.
     */
    private fun waitForLines(id: Int, expected: List<String>) =
        waitUntil({ "widget shows ${widgetLines(id)}" }) { widgetLines(id) == expected }

    @Test
    fun loggedInWidgetShowsLastSessionAndOpensApp() {
        logInDirectly()
        val id = placeWidget()
        waitForLines(id, lastSessionLines)

        // Clicks the first view that has a listener, as the launcher would pass on a tap.
        allViews(shadowOf(widgetManager).getViewFor(id)).first { it.hasOnClickListeners() }.performClick()
        // Read from the Application's shadow, since the widget starts the activity from outside
        // any activity.
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }

    @Test
    fun loggedOutWidgetAsksToLogIn() {
        waitForLines(placeWidget(), listOf("ログインしてください"))
    }

    @Test
    fun expiredTokenIsRefreshedOnce() {
        logInDirectly()
        val expired = TokenStore.getAccessToken(context)
        // Moves the stub's clock forward so it rejects the saved access token.
        server.now += Duration.ofHours(2)
        waitForLines(placeWidget(), lastSessionLines)
        // A different access token means the refresh ran and its result was saved.
        assertNotEquals(expired, TokenStore.getAccessToken(context))
    }

    @Test
    fun refreshOutageKeepsTheTokens() {
        logInDirectly()
        val refreshToken = TokenStore.getRefreshToken(context)
        server.now += Duration.ofHours(2)
        server.tokenEndpointDown = true
        waitForLines(placeWidget(), listOf("取得失敗"))
        // A refresh that fails for a reason other than rejection leaves the refresh token in
        // place.
        assertEquals(refreshToken, TokenStore.getRefreshToken(context))
    }

    @Test
    fun widgetShowsWhyItHasNoSession() {
        // Tokens the stub never issued: both the fetch and the refresh are rejected, so the tokens
        // are cleared.
        TokenStore.save(context, TokenApiResponse(accessToken = "unknown", refreshToken = "unknown"))
        waitForLines(placeWidget(), listOf("ログインしてください"))
        assertNull(TokenStore.getRefreshToken(context))

        val noSessions = File.createTempFile("data", ".json")
        // (?s) lets the match cross lines, so the sessions array in the copy becomes empty.
        noSessions.writeText(File("stubs/data.json").readText().replace(Regex("(?s)\"sessions\": \\[.*\\]"), "\"sessions\": []"))
        val emptyServer = StubServer(noSessions).start()
        // From here on the client talks to the second stub.
        System.setProperty("oboeru.baseUrl", emptyServer.baseUrl)
        logInDirectly()
        waitForLines(placeWidget(), listOf("学習履歴なし"))

        emptyServer.stop()
        // The stopped stub refuses connections, which the widget shows as a failure rather than as
        // a sign-in prompt.
        waitForLines(placeWidget(), listOf("取得失敗"))
    }

    @Test
    fun isTodayStudyComparesLocalDates() {
        val now = OffsetDateTime.now()
        assertTrue(now.toString().isTodayStudy())
        // The same instant one day earlier falls on another local date.
        assertFalse(now.minusDays(1).toString().isTodayStudy())
        assertFalse("yesterday".isTodayStudy())
    }

    @Test
    fun periodicJobUpdatesPlacedWidget() {
        logInDirectly()
        waitForLines(placeWidget(), lastSessionLines)
        // A second widget that the launcher has bound but not yet asked the receiver to draw.
        val id = placeWidget(notifyReceiver = false)
        HomeWidgetUpdateScheduler.schedule(context)
        val work = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(HomeWidgetUpdateScheduler.WORK_NAME).get().single()
        // Marks the period as elapsed, so the synchronous executor runs the worker now.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        waitForLines(id, lastSessionLines)
    }
}
