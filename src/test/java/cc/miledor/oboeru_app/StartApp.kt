/*
 * Runs the app once, from login through the dashboard to the home widget, as one ordered test in
 * which each step waits for the screen the step before leads to.
 */
package cc.miledor.oboeru_app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app with Robolectric as its Android host against the
 * stub server, plays the browser's part of the login and the launcher's part for the widget, prints
 * what each screen shows and saves the screens under target/screens.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp : AppTest() {

    /**
     * Draws the decor view into an ARGB bitmap of its laid-out size and writes it as PNG, creating
     * target/screens first. NATIVE graphics mode lets the canvas hold real pixels, and
     * Bitmap.createBitmap rejects a zero width or height, so the view must already be laid out.
     */
    private fun show(title: String, activity: Activity, file: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/screens/$file").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $title ($png)")
        screenTexts(activity).forEach { println("  $it") }
    }

    @Test
    fun start() {
        println("Stub server: ${server.baseUrl}")
        val controller = launch()
        waitForText("Not logged in")
        show("Start", controller.get(), "1-start.png")

        click("ログイン")
        // The login click must start an activity whose data is the authorize URL. Robolectric
        // records it instead of opening a browser, and the !! ends the run if nothing was started.
        val authorizeUrl = shadowOf(controller.get()).nextStartedActivity.dataString!!
        println("== Custom Tab opened: $authorizeUrl")
        val redirect = followAuthorize(authorizeUrl)
        println("== Browser handed back: $redirect")
        // Sending the redirect as a new intent to the running activity stands for the browser
        // returning to the app, which is how the app receives the code.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        waitForText("こんにちは")
        show("Dashboard", controller.get(), "2-dashboard.png")

        val id = placeWidget()
        waitUntil { widgetLines(id).size > 1 }
        println("== Home widget")
        widgetLines(id).forEach { println("  $it") }
    }
}
