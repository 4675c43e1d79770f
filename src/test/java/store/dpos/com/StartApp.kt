/*
 * Opens the app's first screen against the test server and reports it. TestServer.start points the
 * app at the server, mainScreen waits for the store and menu load, and the looper is then run on
 * so delayed work lands before the view tree is printed.
 */
package store.dpos.com

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.FileOutputStream
import java.time.Clock
import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import stubserver.OrderingServer

// Not a test: the README's start command. Starts the stand-in server and the app's launcher, prints the first screen's
// texts and, where Robolectric's native graphics run (-Drobolectric.graphicsMode=NATIVE), saves it as target/first-screen.png.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        TestServer.start()
        // TestServer.start fixes the server clock at noon; this puts it back on the real clock so
        // the screen shows the store as it is now.
        OrderingServer.clock = Clock.systemDefaultZone()
        val activity = TestServer.mainScreen().get()
        // Runs main-looper tasks posted up to two seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val root = activity.window.decorView
        println("First screen of ${activity.javaClass.simpleName}:")
        print(root)
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            // The qualifiers give 360x640dp at xhdpi (2x), so a full-screen decor view makes a
            // 720x1280 bitmap.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            FileOutputStream("target/first-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/first-screen.png")
        }
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE hides its whole subtree, and buttons
     * print too since they are TextViews.
     */
    private fun print(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
