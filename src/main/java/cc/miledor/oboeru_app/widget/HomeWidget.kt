/*
 * Renders a home-screen widget that summarises the most recent study session, and tapping it opens
 * MainActivity. provideGlance first builds a WidgetState by reading stored tokens and calling
 * OboeruClient, then chooses a palette from isStudiedToday and draws each line as Text in one
 * column. buildWidgetState tries the stored access token; an auth failure falls through to one
 * refresh attempt, and other errors become a failure line. Each line carries only a tone, which
 * the chosen palette turns into a color when drawn.
 */
package cc.miledor.oboeru_app.widget

import android.content.Context
import android.content.Intent
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.action.clickable
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import cc.miledor.oboeru_app.MainActivity
import cc.miledor.oboeru_app.api.AuthException
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.OboeruClient
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.ui.theme.clay300
import cc.miledor.oboeru_app.ui.theme.clay600
import cc.miledor.oboeru_app.ui.theme.stone100
import cc.miledor.oboeru_app.ui.theme.stone50
import cc.miledor.oboeru_app.ui.theme.stone600
import cc.miledor.oboeru_app.ui.theme.stone800
import cc.miledor.oboeru_app.ui.theme.stone900
import cc.miledor.oboeru_app.ui.theme.terra100
import cc.miledor.oboeru_app.ui.theme.terra200
import cc.miledor.oboeru_app.ui.theme.terra300
import cc.miledor.oboeru_app.ui.theme.terra600
import cc.miledor.oboeru_app.ui.theme.terra700
import cc.miledor.oboeru_app.ui.theme.terra800

class HomeWidget : GlanceAppWidget() {

    /**
     * One row of widget text; its color is not stored here but resolved from tone by whichever
     * palette is active.
     */
    private data class WidgetLine(
        val text: String,
        val fontSize: TextUnit,
        val tone: LineTone,
    )

    /**
     * Semantic roles instead of colors, so one list of lines renders under either palette
     * unchanged.
     */
    private enum class LineTone {
        Body,
        Muted,
        Accent,
        Alert,
    }

    private data class WidgetPalette(
        val background: ColorProvider,
        val body: ColorProvider,
        val muted: ColorProvider,
        val accent: ColorProvider,
        val alert: ColorProvider,
    ) {
        /**
         * The when is exhaustive with no else branch, so adding a LineTone will not compile until
         * a color is mapped here.
         */
        fun colorFor(tone: LineTone): ColorProvider = when (tone) {
            LineTone.Body -> body
            LineTone.Muted -> muted
            LineTone.Accent -> accent
            LineTone.Alert -> alert
        }
    }

    /**
     * Used when the last study was today; each ColorProvider pair gives a day color and a night
     * color.
     */
    private val calmPalette = WidgetPalette(
        background = ColorProvider(stone50, stone900),
        body = ColorProvider(stone800, stone100),
        muted = ColorProvider(stone600, clay300),
        accent = ColorProvider(clay600, clay300),
        alert = ColorProvider(terra600, terra300),
    )

    /**
     * Used whenever isStudiedToday is false, which includes every login, failure and no-history
     * state; accent and alert share the same colors, so those tones look alike here.
     */
    private val brightPalette = WidgetPalette(
        background = ColorProvider(terra100, terra700),
        body = ColorProvider(terra800, terra100),
        muted = ColorProvider(terra600, terra200),
        accent = ColorProvider(terra700, terra100),
        alert = ColorProvider(terra700, terra100),
    )

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val intent = Intent(context, MainActivity::class.java)
        // All suspend and network work finishes before provideContent, so the content lambda below
        // only draws an already built state.
        val state = buildWidgetState(context)
        val palette = if (state.isStudiedToday) calmPalette else brightPalette

        provideContent {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(palette.background)
                    .padding(12.dp)
                    .clickable(actionStartActivity(intent)),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Lines are drawn top to bottom in list order, and the whole column carries the
                // click action.
                state.lines.forEach { line ->
                    Text(
                        text = line.text,
                        style = TextStyle(
                            color = palette.colorFor(line.tone),
                            fontSize = line.fontSize,
                        ),
                    )
                }
            }
        }
    }

    /**
     * isStudiedToday drives only the palette choice; the lines themselves are complete text.
     */
    private data class WidgetState(
        val lines: List<WidgetLine>,
        val isStudiedToday: Boolean,
    )

    private suspend fun buildWidgetState(context: Context): WidgetState {
        val accessToken = TokenStore.getAccessToken(context)
        /**
         * With no stored access token the network is never called and the widget shows the login
         * prompt.
         */
        if (accessToken == null) {
            return WidgetState(
                lines = listOf(
                    WidgetLine(
                        text = "ログインしてください",
                        fontSize = 14.sp,
                        tone = LineTone.Alert,
                    ),
                ),
                isStudiedToday = false,
            )
        }

        /**
         * AuthException is listed before the general Exception clause, so a rejected token goes to
         * the refresh path instead of the failure line.
         */
        return try {
            val response = OboeruClient.fetchLastStudy(accessToken)
            studyToWidgetState(response)
        } catch (_: AuthException) {
            tryRefreshAndFetch(context)
        } catch (_: Exception) {
            WidgetState(
                lines = listOf(
                    WidgetLine(
                        text = "取得失敗",
                        fontSize = 14.sp,
                        tone = LineTone.Alert,
                    ),
                ),
                isStudiedToday = false,
            )
        }
    }

    /**
     * Makes a single refresh attempt with no retry, and ends in study data, a login prompt when the
     * refresh is rejected, or the failure line.
     */
    private suspend fun tryRefreshAndFetch(context: Context): WidgetState {
        val refreshToken = TokenStore.getRefreshToken(context)
        // A missing refresh token ends at the login prompt without any network call.
        if (refreshToken == null) {
            return WidgetState(
                lines = listOf(
                    WidgetLine(
                        text = "ログインしてください",
                        fontSize = 14.sp,
                        tone = LineTone.Alert,
                    ),
                ),
                isStudiedToday = false,
            )
        }

        return try {
            val refreshed = OboeruClient.refreshToken(refreshToken)
            // The new tokens are saved before the second fetch; only a rejection clears them
            // through the catch.
            TokenStore.save(context, refreshed)
            val response = OboeruClient.fetchLastStudy(refreshed.accessToken)
            studyToWidgetState(response)
        } catch (e: Exception) {
            // Tokens are cleared only on an auth rejection; other errors, such as a failed network
            // call, keep the stored tokens, so a later update can try again.
            if (e is AuthException) TokenStore.clearTokens(context)
            WidgetState(
                lines = listOf(
                    WidgetLine(
                        text = if (e is AuthException) "ログインしてください" else "取得失敗",
                        fontSize = 14.sp,
                        tone = LineTone.Alert,
                    ),
                ),
                isStudiedToday = false,
            )
        }
    }

    private fun studyToWidgetState(response: LastStudyResponse): WidgetState {
        val studiedAt = response.studiedAt
        // A null or blank studiedAt means no history, shown as a single muted line rather than
        // zeros.
        if (studiedAt.isNullOrBlank()) {
            return WidgetState(
                lines = listOf(
                    WidgetLine(
                        text = "学習履歴なし",
                        fontSize = 14.sp,
                        tone = LineTone.Muted,
                    ),
                ),
                isStudiedToday = false,
            )
        }

        val topic = response.topic.safeName()
        val deck = response.deck.safeName()
        // Missing numeric fields fall back to zero, so a response with null accuracy shows 0%.
        val accuracy = response.accuracy ?: 0.0
        val total = response.totalCards ?: 0
        val correct = response.correctCount ?: 0
        // toInt truncates, so accuracy 0.876 gives 87.6 and then 87, not 88.
        val percent = (accuracy * 100).toInt()
        // This result decides isStudiedToday, and through it the palette picked in provideGlance.
        val isToday = studiedAt.isTodayStudy()

        // Topic, deck and score always appear in this order, at sizes 16, 12 and 14 sp.
        val lines = listOf(
            WidgetLine(text = topic, fontSize = 16.sp, tone = LineTone.Body),
            WidgetLine(text = deck, fontSize = 12.sp, tone = LineTone.Muted),
            WidgetLine(text = "$correct / $total ($percent%)", fontSize = 14.sp, tone = LineTone.Accent),
        )

        return WidgetState(
            lines = lines,
            isStudiedToday = isToday,
        )
    }
}
