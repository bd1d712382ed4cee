/*
 * Base class for the Robolectric tests. Each test gets a fresh stub server that the client talks
 * to, a synchronous test WorkManager, and helpers that play the user, the browser and the
 * launcher. Every activity opened through launch or showContent is recorded, so click and
 * screenTexts can search the semantics trees of all live Compose roots. waitUntil pumps the main
 * looper and the hand-driven Compose clock while the real IO threads and the stub answer. The
 * widget helpers bind ids in the shadow AppWidgetManager and read the drawn views back as text.
 */
package cc.miledor.oboeru_app

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import cc.miledor.oboeru_app.api.OboeruClient
import cc.miledor.oboeru_app.auth.PkceHelper
import cc.miledor.oboeru_app.auth.TokenStore
import cc.miledor.oboeru_app.ui.theme.Oboeru_appTheme
import cc.miledor.oboeru_app.widget.HomeWidgetReceiver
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
import java.time.Duration

/**
 * Runs each test against a fresh stub server on loopback, with OboeruClient pointed at it and a
 * synchronous test WorkManager, as the app's start would have initialised WorkManager.
 */
abstract class AppTest {
    /** Drives Compose's frames in step with waitUntil, whose clock it moves on. */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    val context: Context = ApplicationProvider.getApplicationContext()
    lateinit var server: StubServer

    @Before
    fun startServer() {
        // With autoAdvance off, frames run only when waitUntil moves the clock, in step with the
        // looper.
        composeRule.mainClock.autoAdvance = false
        server = StubServer().start()
        // The client reads this property on every request, so all app calls from here on reach the
        // stub.
        System.setProperty("oboeru.baseUrl", server.baseUrl)
        // SynchronousExecutor runs each worker on the thread that triggers it, so periodic work
        // completes inside the test.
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

    val widgetManager: AppWidgetManager = AppWidgetManager.getInstance(context)
    val activities = mutableListOf<Activity>()

    /**
     * setup takes the activity through create, start and resume before it is recorded.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activities += it.get() }

    fun showContent(content: @Composable () -> Unit) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Oboeru_appTheme(content) }
        activities += activity
    }

    /** Taps the element that shows the text, through its click action as accessibility would. */
    fun click(text: String) {
        fun clickable(node: SemanticsNode, outer: SemanticsNode?): SemanticsNode? {
            // The nearest clickable ancestor is passed down as outer, so a Text inside a Button
            // resolves to the Button.
            val here = if (SemanticsActions.OnClick in node.config) node else outer
            // If no ancestor is clickable, here is null and the search continues in the other
            // branches.
            if (node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }) return here
            return node.children.firstNotNullOfOrNull { clickable(it, here) }
        }
        // firstNotNullOf throws when nothing matches, so the test fails at the click.
        val target = activities.filterNot { it.isDestroyed }.flatMap { composeRoots(it) }
            .firstNotNullOf { clickable(it.semanticsOwner.unmergedRootSemanticsNode, null) }
        // Calls the action directly; no pointer events are sent.
        target.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The texts on the screens of the activities that are still alive, read from their semantics. */
    fun screenTexts(): List<String> = activities.filterNot { it.isDestroyed }.flatMap { screenTexts(it) }

    /**
     * Runs the main looper, moving its clock on as Glance's session needs, while the app's IO
     * coroutines run, until the condition holds.
     */
    fun waitUntil(failure: () -> String = { "condition not met in time" }, condition: () -> Boolean) {
        // Gives the stub and the IO threads 15 seconds of real time.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Runs main-looper tasks due within the next 50 ms, including broadcasts and Glance's
            // delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Pushes state written on background threads to Compose's observers, so that
            // recomposition gets scheduled.
            Snapshot.sendApplyNotifications()
            composeRule.mainClock.advanceTimeBy(50)
            if (condition()) return
            // failure is called only on timeout, so its message shows the screen at that moment.
            check(System.currentTimeMillis() < deadline, failure)
            Thread.sleep(20)
        }
    }

    /**
     * A substring match, so the opening words of an error are enough.
     */
    fun hasText(text: String): Boolean = screenTexts().any { it.contains(text) }

    fun waitForText(text: String) = waitUntil({ "\"$text\" not shown in ${screenTexts()}" }) { hasText(text) }

    /** Plays the launcher: installs the provider, binds a widget and, unless told not to, asks the receiver to draw it. */
    fun placeWidget(id: Int = ++lastWidgetId, notifyReceiver: Boolean = true): Int {
        val provider = ComponentName(context, HomeWidgetReceiver::class.java)
        shadowOf(widgetManager).addInstalledProvider(AppWidgetProviderInfo().also {
            it.provider = provider
            it.initialLayout = R.layout.widget_loading
        })
        shadowOf(widgetManager).setAllowedToBindAppWidgets(true)
        widgetManager.bindAppWidgetIdIfAllowed(id, provider)
        // Like a launcher after binding, sends the update broadcast to this receiver for this id
        // alone; it is delivered when the looper runs.
        if (notifyReceiver) context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        return id
    }

    /**
     * A widget with no view yet yields an empty list; the texts come in depth-first view order.
     */
    fun widgetLines(id: Int): List<String> = shadowOf(widgetManager).getViewFor(id)
        ?.let { root -> allViews(root).filterIsInstance<TextView>().map { it.text.toString() } }
        .orEmpty()

    private companion object {
        /** Glance keeps its sessions by widget id for the whole run, so every test's widgets get new ids. */
        var lastWidgetId = 0
    }

    /** Signs in at the stub as the browser would and saves the tokens the app would keep. */
    fun logInDirectly() {
        val verifier = PkceHelper.generateCodeVerifier()
        // The verifier stays local; only the tokens reach TokenStore, as they would after a
        // finished login.
        val redirect = followAuthorize(OboeruClient.buildAuthorizeUrl(PkceHelper.generateCodeChallenge(verifier)))
        val code = android.net.Uri.parse(redirect).getQueryParameter("code")!!
        TokenStore.save(context, runBlocking { OboeruClient.exchangeCodeForToken(code, verifier) })
    }
}

fun screenTexts(activity: Activity): List<String> {
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
    // Reads the unmerged tree, so texts merged into a button still appear as separate entries.
    return composeRoots(activity).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode) }
}

fun composeRoots(activity: Activity): List<RootForTest> =
    allViews(activity.window.decorView).filterIsInstance<RootForTest>()

fun allViews(view: View): List<View> = listOf(view) +
    ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { allViews(group.getChildAt(it)) } } ?: emptyList())

/** Plays the browser: requests the authorize URL and returns the redirect it answers with. */
fun followAuthorize(authorizeUrl: String): String {
    val connection = URL(authorizeUrl).openConnection() as HttpURLConnection
    // Not following redirects keeps the Location header, which is the callback a browser would
    // open; getHeaderField is what sends the request.
    connection.instanceFollowRedirects = false
    return connection.getHeaderField("Location").also { connection.disconnect() }
}
