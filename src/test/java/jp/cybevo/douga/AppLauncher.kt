/*
 * A Robolectric test used as a launcher: it starts MainActivity, drains the main looper so the
 * first frame is composed, and renders the window into target/screen.png.
 */
package jp.cybevo.douga

import android.graphics.Bitmap
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app: launches MainActivity under Robolectric, its host here, and writes a picture of
 * its screen. Run with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity ->
            ShadowLooper.idleMainLooper()
            val file = File("target/screen.png")
            file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to ${file.absolutePath}")
        }
    }
}
