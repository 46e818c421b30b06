package com.talratia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app in Robolectric as a phone would run it: starts activities, lets the main
 * looper and the app's background calls run, and follows each activity the app starts.
 */
object AppDriver {
    /**
     * Runs the main looper in simulated time steps until [done] holds or [timeoutMs] of real time pass; with
     * [realTime], its clock is kept in step with real time, so that delays wait as long as on a phone.
     */
    fun runUntil(timeoutMs: Long = 15000, stepMs: Long = 100, realTime: Boolean = false, done: () -> Boolean): Boolean {
        // The deadline is wall-clock time, while each pass moves the looper's own clock on by
        // stepMs.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (done()) return true
            // Sleeping lets the app's background threads answer. Without realTime a pass sleeps
            // only 20 ms, so with the default 100 ms step the looper's clock runs about five times
            // ahead of real time.
            Thread.sleep(if (realTime) stepMs else 20)
        }
        // One last check, so a condition met during the final sleep still counts.
        return done()
    }

    /**
     * The intent must name a component. setup() runs the activity up to resumed, and visible()
     * attaches its window so its views are shown and laid out.
     */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().visible().get()
    }

    /** Waits for [from] to start another activity and launches that one. */
    fun <T : Activity> follow(from: Activity, timeoutMs: Long = 15000): T? {
        var next: Intent? = null
        runUntil(timeoutMs, realTime = true) {
            // peek leaves the intent queued, so it can be taken below.
            next = shadowOf(from).peekNextStartedActivity()
            next != null
        }
        // Null when nothing was started in time.
        val intent = shadowOf(from).nextStartedActivity ?: return null
        return launch(intent)
    }

    /** The texts a person sees on the screen. */
    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            // isShown is false when the view or any parent is hidden, so a hidden subtree is
            // skipped whole.
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** Prints the screen's activity and texts, and saves a picture of it. */
    fun show(activity: Activity, file: File) {
        println("== ${activity.javaClass.simpleName}")
        visibleTexts(activity).forEach { println("   $it") }
        val root = activity.window.decorView
        // Before layout the root may measure 0 by 0, and a bitmap needs at least 1 by 1.
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality argument has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
