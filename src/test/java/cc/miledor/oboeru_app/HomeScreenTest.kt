/*
 * Runs the home screen against the stub: the signed-out card and the widget job after a plain
 * start, the dashboard after the browser's redirect, the VIEW intents of a deck row and of the web
 * button, and the shortcut XML resolving to MainActivity.
 */
package cc.miledor.oboeru_app

import android.content.Intent
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cc.miledor.oboeru_app.api.OboeruClient
import cc.miledor.oboeru_app.auth.PkceHelper
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.widget.HomeWidgetUpdateScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.time.Instant

@RunWith(AndroidJUnit4::class)
class HomeScreenTest : AppTest() {

    @Test
    fun loggedOutStartShowsLoginCardAndSchedulesWidgetRefresh() {
        launch()
        waitForText("Not logged in")
        assertTrue(hasText("学習を再開しましょう"))
        assertTrue(hasText("ログイン"))
        val work = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(HomeWidgetUpdateScheduler.WORK_NAME).get()
        // Exactly one job is registered under the name, and it is waiting to run.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun dashboardAfterLoginShowsUserProgressAndDecks() {
        // The week from Dec 9 to 15 holds all three sessions of the data file: 56 of 75 correct.
        server.now = Instant.parse("2026-12-15T12:00:00Z")
        // Saves the verifier the app would keep before opening the browser; the challenge below is
        // made from the same string, so the exchange's check passes.
        TokenStore.saveCodeVerifier(context, "v".repeat(43))
        val redirect = followAuthorize(OboeruClient.buildAuthorizeUrl(PkceHelper.generateCodeChallenge("v".repeat(43))))
        // The redirect arrives as a VIEW intent, the way a browser returns to the app.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        waitForText("こんにちは、山田 花子")
        assertTrue(hasText("JLPT N3 動詞"))
        // 56 of 75 is 74.7%, so the expected 75% is the rounded rate.
        assertTrue(hasText("75%"))
    }

    @Test
    fun deckRowAndWebButtonOpenTheirUrls() {
        logInDirectly()
        val activity = launch().get()
        waitForText("基本漢字 200")
        click("基本漢字 200")
        // nextStartedActivity removes the intent it returns, so the next call gets the web
        // button's intent.
        val deckIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, deckIntent.action)
        assertEquals("https://app.example/decks/kanji-basic", deckIntent.dataString)
        click("Web版を開く")
        assertEquals("https://app.example", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun appShortcutOpensMainActivity() {
        val parser = context.resources.getXml(R.xml.shortcuts)
        // Skips ahead to the first intent element of the shortcut file.
        while (parser.name != "intent") parser.next()
        val android = "http://schemas.android.com/apk/res/android"
        val intent = Intent(parser.getAttributeValue(android, "action")).setClassName(
            parser.getAttributeValue(android, "targetPackage"),
            parser.getAttributeValue(android, "targetClass")
        )
        // If no activity matches, the result is null and the !! fails the test.
        assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
    }
}
