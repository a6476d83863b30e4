/*
 * Walks the app's screens as a TV launcher would. It puts the network on loopback and starts
 * PairActivity from the launch intent. For start.seconds it steps the main looper, and whenever
 * the current activity starts another one, it builds that one and follows it. Each activity class
 * gets one PNG, written before leaving it and every two seconds while it stays current.
 */
package com.evtatix.tv

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): Robolectric does the TV launcher's part. The TV's network is 127.0.0.1/24, PairActivity
 * starts from the launcher intent, the main looper runs for -Dstart.seconds (60) following each activity
 * that is started, and each screen is saved as target/screen-<Activity>.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
class TvStart {
    /**
     * Holds paths already written, so each is printed once and no screen is shot twice on leaving.
     */
    private val shot = HashSet<String>()

    private fun shoot(a: Activity) {
        val v = a.window.decorView
        // A view with no size has not been laid out, and a zero-sized bitmap cannot be created.
        if (v.width == 0 || v.height == 0) return
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/screen-${a.javaClass.simpleName}.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        if (shot.add(f.path)) println("screen: $f")
    }

    @Test fun start() {
        onLoopbackLan()
        val app = RuntimeEnvironment.getApplication()
        var current: Activity = Robolectric.buildActivity(PairActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        println("started ${current.javaClass.simpleName}, device ${Prefs(app).deviceId}")
        // The property is read in seconds: -Dstart.seconds=30 gives 30000 ms.
        val end = System.currentTimeMillis() + (System.getProperty("start.seconds") ?: "60").toLong() * 1000
        var lastShot = 0L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // idleFor runs tasks due within 100 ms of looper time, and the sleep lets background
            // threads make real progress.
            Thread.sleep(100)
            // Reading the intent consumes it, so each start is followed once.
            val next = shadowOf(current).nextStartedActivity
            if (next != null) {
                if (!shot.contains("target/screen-${current.javaClass.simpleName}.png")) shoot(current)
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(next.component!!.className) as Class<Activity>
                current = Robolectric.buildActivity(cls, next).setup().get()
                println("started ${cls.simpleName}")
                // Zero makes the new screen be shot on the next pass with no start.
                lastShot = 0L
            } else if (System.currentTimeMillis() - lastShot > 2000) {
                shoot(current)
                lastShot = System.currentTimeMillis()
            }
        }
        // The last screen's file then shows its final state.
        shoot(current)
    }
}
