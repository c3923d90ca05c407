/*
 * Reading TestSupport.server in @Before starts the stub server and prepares the device settings
 * before any activity exists. The test finds the launcher activity class through the package
 * manager at run time and drives it through the full setup lifecycle. It drains the main looper so
 * queued work is shown, then reads the decor view's texts and draws it into a bitmap.
 */
package com.brivarex.chat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (mvn test -Dtest=StartApp): boots the app under Robolectric with the stub chat server on
 * this machine, opens the manifest's launcher activity, prints the screen's visible texts and writes a PNG of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Before
    fun startServer() {
        TestSupport.server
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run outright if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, Intent(launch)).setup().get()
        // Drains work already posted to the main thread, such as layout passes and results
        // delivered there, before texts and pixels are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("Screen ${type.simpleName}:")
        TestSupport.visibleTexts(root).forEach { println("  $it") }
        // coerceAtLeast(1) stops Bitmap.createBitmap from throwing when the decor view reports
        // zero width or height.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        // Creates the target directory, relative to the working directory, if it does not exist
        // yet.
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
