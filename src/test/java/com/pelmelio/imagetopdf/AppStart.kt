/*
 * Builds each screen from the intent the previous screen started and advances the main looper's
 * clock in 100 ms steps so timers and animations run. It then polls for a next screen of the same
 * package, tapping proceed once that button has a listener. The walk stops after five screens, or
 * at the first screen that starts nothing within 15 seconds of clock time.
 */
package com.pelmelio.imagetopdf

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The start command's host (not a test): launches the app as Android does, under Robolectric, and
 * lets the splash proceed to the main screen as a user would. Each screen's visible texts are
 * printed and its window is written as a PNG under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var step = 0
        while (step < 5) {
            // Unchecked cast: the first intent is the launcher's, and later ones come from
            // nextScreen, so each names a class of this app.
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            waitFor(3000)
            show(activity, "${step}-${activity.javaClass.simpleName}")
            // This is null on screens without a proceed button, and the loop below then does not
            // wait.
            val proceed = activity.findViewById<View>(com.pelsanex.framework.R.id.proceed_progress_button)
            var next = nextScreen(app)
            var waited = 0
            while (next == null && proceed != null && waited < 15_000) {
                waitFor(500)
                waited += 500
                // Taps only once a click listener is attached; earlier polls just let the clock
                // run.
                if (proceed.hasOnClickListeners()) proceed.performClick()
                next = nextScreen(app)
            }
            if (next == null) break
            intent = next
            step++
        }
    }

    /** The next started activity of this app, skipping the system's (permission requests). */
    private fun nextScreen(app: android.app.Application): android.content.Intent? {
        while (true) {
            // A null means nothing more was started. Intents for other packages, such as
            // permission requests, are dropped and the next one is read.
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component?.packageName == app.packageName) return next
        }
    }

    private fun waitFor(ms: Long) {
        var left = ms
        while (left > 0) {
            // Each pass moves the clock by 100 ms and runs what is due, then sleeps 5 ms so
            // background threads can progress; waiting 3000 ms takes 30 passes.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            left -= 100
        }
    }

    private fun show(activity: Activity, name: String) {
        val decor = activity.window.decorView
        // A window that has not been laid out is measured and laid out at 480 by 800 so that it
        // can be drawn.
        val w = if (decor.width > 0) decor.width else 480
        val h = if (decor.height > 0) decor.height else 800
        if (decor.width == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, w, h)
        }
        println("== Screen: ${activity.javaClass.name}")
        texts(decor).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/start/$name.png").absoluteFile
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   (window written to $out)")
    }

    private fun texts(view: View): List<String> = when {
        // Only views that are on screen count. TextViews, buttons included, give their non-blank
        // text, and groups recurse into their children in order.
        !view.isShown || !view.getGlobalVisibleRect(android.graphics.Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
