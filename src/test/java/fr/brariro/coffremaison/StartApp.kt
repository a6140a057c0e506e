/*
 * Starts MainActivity under Robolectric with native graphics and saves one screenshot before
 * unlocking and one after, each by drawing the window's decor view into a bitmap once Compose is
 * idle.
 */
package fr.brariro.coffremaison

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The README's start: runs the app, unlocks it as the device would, saves target/lock.png and target/home.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        picture("lock")
        rule.unlock()
        picture("home")
    }

    private fun picture(name: String) {
        // Lets pending recomposition and layout finish so the view has its size, since
        // createBitmap throws on a zero width or height.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
