package de.ixtano.stromping

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.FileOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu

/**
 * The app's start, left out of the normal test run: `mvn -B test -Dtest=AppLaunch` opens the
 * launcher activity named in the manifest as the phone's launcher would, prints the texts on
 * screen and the menu, and saves a picture of the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class AppLaunch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Fails here if the manifest names no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        // setup runs create, start and resume, so the start's background work begins.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Gives the start's network work (content refresh, licence restore) a moment to finish.
        repeat(20) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        println("== ${activity.title} (${launch.component!!.className})")
        printTexts(activity.window.decorView)
        // The menu is built onto a RoboMenu because nothing opens it on screen.
        val menu = RoboMenu(activity).also { activity.onCreateOptionsMenu(it) }
        println("== menu: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title })

        val view = activity.window.decorView
        // The size comes from the w400dp-h1000dp qualifier. Native graphics mode is what makes the
        // drawing real.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: target/screen.png (${view.width}x${view.height})")
    }

    private fun printTexts(view: View) {
        // An empty field prints its hint in brackets instead.
        if (view is TextView && view.isShown) println(view.text.ifEmpty { "[${view.hint ?: ""}]" })
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
