/*
 * Builds the home screen as a scaffold holding a centered, scrolling column with a header and one
 * card below it. All data and click handlers come from the caller, and nothing is fetched or
 * stored here. A non-null userName selects the logged-in header text and card content. Otherwise
 * isCheckingLogin chooses between a "checking" message and a logged-out prompt. The header and the
 * card share one width-capped modifier, so their widths match.
 */
package cc.miledor.oboeru_app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cc.miledor.oboeru_app.api.DeckSummary
import cc.miledor.oboeru_app.api.LastStudyResponse
import cc.miledor.oboeru_app.api.WeeklyStudyProgressResponse
import cc.miledor.oboeru_app.ui.home.components.HomeCard
import cc.miledor.oboeru_app.ui.home.components.LoggedInHomeContent
import cc.miledor.oboeru_app.ui.home.components.LoggedOutHomeContent

/**
 * Stateless: recentDecks, lastStudy and weeklyProgress reach the card only when userName is
 * non-null, and statusText only when it is null.
 */
@Composable
// ホーム画面全体（ヘッダ/カード/余白）を構成
fun HomeScreen(
    statusText: String,
    userName: String?,
    recentDecks: List<DeckSummary>,
    lastStudy: LastStudyResponse?,
    weeklyProgress: WeeklyStudyProgressResponse?,
    isCheckingLogin: Boolean,
    onLoginClick: () -> Unit,
    onOpenWebClick: () -> Unit,
    onOpenDeckClick: (DeckSummary) -> Unit
) {
    // innerPadding is applied before the fixed 20/24 dp padding, so content clears the scaffold
    // insets first and then gets its own margin.
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 24.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // fillMaxWidth followed by widthIn(max = 560.dp) caps the width. On a 400 dp wide box,
            // which has 360 dp left after 40 dp of horizontal padding, content takes 360 dp. On a
            // 900 dp tablet it stops at 560 dp and CenterHorizontally centers it.
            val contentModifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)

            // Scrolling lets a long logged-in card extend past the screen height; spacedBy puts 20
            // dp between the header and the card.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The header shows its logged-in text whenever a user name is present.
                HomeHeader(
                    userName = userName,
                    isCheckingLogin = isCheckingLogin,
                    modifier = contentModifier
                )
                HomeCard(modifier = contentModifier) {
                    // ログイン状態に応じて表示を切り替え
                    if (userName != null) {
                        // The null check above smart-casts userName to a non-null String for this
                        // call.
                        LoggedInHomeContent(
                            userName = userName,
                            recentDecks = recentDecks,
                            lastStudy = lastStudy,
                            weeklyProgress = weeklyProgress,
                            onOpenWebClick = onOpenWebClick,
                            onOpenDeckClick = onOpenDeckClick
                        )
                    } else {
                        LoggedOutHomeContent(
                            statusText = statusText,
                            isCheckingLogin = isCheckingLogin,
                            onLoginClick = onLoginClick
                        )
                    }
                }
            }
        }
    }
}

/**
 * Headline and description are picked from the same two flags in the same order, so they always
 * come from the same branch.
 */
@Composable
// ヘッダのタイトル/説明を状態に応じて切り替え
private fun HomeHeader(
    userName: String?,
    isCheckingLogin: Boolean,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "OBOERU",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )

        Text(
            text = when {
                // userName is tested first, so if a name is already known while isCheckingLogin is
                // still true, the dashboard title wins over the checking message.
                userName != null -> "学習ダッシュボード"
                isCheckingLogin -> "ログイン状態を確認しています"
                else -> "学習を再開しましょう"
            },
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.headlineSmall
        )

        Text(
            text = when {
                userName != null -> "直近デッキの確認とWeb版へのアクセスをここでまとめて行えます。"
                isCheckingLogin -> "保存済みのセッション情報を使ってログイン状態を判定しています。"
                else -> "ログイン後に最近勉強したデッキが表示されます。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
