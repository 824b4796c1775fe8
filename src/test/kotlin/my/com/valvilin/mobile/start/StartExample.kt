package my.com.valvilin.mobile.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import my.com.valvilin.mobile.Graph
import my.com.valvilin.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.drive.DriveServer
import stubs.server.TeamServer

/**
 * The start example, not a test (its name doesn't end in Test, so `mvn test` skips it): starts the
 * stand-ins of the team server and of Google Drive, points the app at them, opens MainActivity,
 * prints the screen's semantics tree and writes a picture of the window to target/screen.png. Run it with
 * `mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = TeamServer().start()
        val drive = DriveServer().start()
        try {
            Graph.setAddresses(server.url, driveUrl = drive.url)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                compose.waitForIdle()
                println(compose.onRoot().printToString())
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val png = File("target/screen.png").apply { parentFile?.mkdirs() }
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Wrote " + png.absolutePath)
                }
            }
        } finally {
            server.stop()
            drive.stop()
        }
    }
}
