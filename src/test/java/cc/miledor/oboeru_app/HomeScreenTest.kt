package cc.miledor.oboeru_app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cc.miledor.oboeru_app.widget.HomeWidgetUpdateScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeScreenTest : AppTest() {

    @Test
    fun loggedOutStartShowsLoginCardAndSchedulesWidgetRefresh() {
        launch()
        waitForText("Not logged in")
        composeRule.onNodeWithText("学習を再開しましょう").assertExists()
        composeRule.onNodeWithText("ログイン").assertExists()
        val work = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork(HomeWidgetUpdateScheduler.WORK_NAME).get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }

    @Test
    fun dashboardShowsUserProgressAndDecks() {
        logInDirectly()
        launch()
        waitForText("こんにちは、山田 花子")
        composeRule.onNodeWithText("JLPT N3 動詞").assertExists()
        // The newest session (20 of 25) stands in when the week has no cards.
        assertTrue(hasText("%"))
    }

    @Test
    fun deckRowAndWebButtonOpenTheirUrls() {
        logInDirectly()
        val activity = launch().get()
        waitForText("基本漢字 200")
        composeRule.onNodeWithText("基本漢字 200").performScrollTo().performClick()
        val deckIntent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, deckIntent.action)
        assertEquals("https://app.example/decks/kanji-basic", deckIntent.dataString)
        composeRule.onNodeWithText("Web版を開く").performScrollTo().performClick()
        assertEquals("https://app.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
