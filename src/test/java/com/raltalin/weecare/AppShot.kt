/*
 * Follows the app's start-up chain from the launcher intent. Each started activity runs with 10 s
 * of fake time, then the next activity it started is built, until one starts nothing. The last
 * activity's window is then drawn into a bitmap and saved as a PNG named after its class under
 * target.
 */
package com.raltalin.weecare

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream
import java.time.Duration

/** Starts the app as the launcher would and saves the screen it shows: `mvn -B test -Dtest=AppShot` (README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppShot {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = shadowOf(Looper.getMainLooper())
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        lateinit var activity: Activity
        while (intent != null) {
            // The class is taken from the intent's component, so any activity the chain reaches
            // can be built.
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).create()
            activity = controller.get()
            // An activity that routes elsewhere finishes in onCreate, and Android then never resumes it.
            if (!activity.isFinishing) controller.start().postCreate(null).resume().visible()
            main.idleFor(Duration.ofSeconds(10))
            // When this is null, the loop ends with activity holding the screen to save.
            intent = shadowOf(activity).nextStartedActivity
        }
        val view = activity.window.decorView
        // At xhdpi one dp is two pixels, so a full-screen decor view of 360x640 dp gives a
        // 720x1280 bitmap.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        FileOutputStream("target/${activity.javaClass.simpleName}.png").use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
