/*
 * Launches the app as a returning user on a 360×640 dp xhdpi screen with native graphics. It lets
 * the splash pass and waits for the user's rate to arrive, then draws the decor view to a PNG and
 * prints the visible texts it finds.
 */
package com.obmelia.walker

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import java.io.File

/**
 * The start command (README): the app launched from SplashActivity against the replacement API server; the
 * main screen is saved as target/main-screen.png and the texts it shows are printed.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule
    val app = AppHost()

    private fun texts(view: View): List<String> = when {
        // Views that are hidden or fully off screen add nothing, and blank texts are dropped, so
        // the list holds only what a user could read.
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheMainScreen() {
        app.returningUser()
        val main = app.launch()
        app.advance(6000)
        app.waitUntil { UserInfoManager.rate > 0 }
        app.advance(1000)
        val decor = main.window.decorView
        val shown = app.onMain {
            // At xhdpi there are 2 px per dp, so a full-screen decor gives a 720 × 1280 bitmap.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            texts(decor)
        }
        println("Walker main screen (target/main-screen.png) shows:")
        shown.forEach { println("  $it") }
        // The run counts as passed only if at least one text was found.
        assertTrue(shown.isNotEmpty())
    }
}
