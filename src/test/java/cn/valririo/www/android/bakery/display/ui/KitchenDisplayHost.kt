/*
 * Samples the running display every 100 ms as text: the page label, then one line per laid-out row
 * with name, qty, time and the time's RGB colour. This lets a person watch it change. It asserts
 * nothing and fails only if a view or the output file cannot be reached.
 */
package cn.valririo.www.android.bakery.display.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.valririo.www.android.bakery.display.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * Starts the display with Robolectric as the Android host; not a test, run by name (README).
 * Keeps the main looper running for -Dseconds (60 if unset), prints the screen whenever it
 * changes, then finishes the activity and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KitchenDisplayHost {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.product_cv)!!
        val page = activity.findViewById<TextView>(R.id.page_tv)!!
        // Integer.getInteger reads the system property named seconds, e.g. -Dseconds=5 puts end
        // 5000 ms from now; a non-numeric value falls back to 60.
        val end = System.currentTimeMillis() + Integer.getInteger("seconds", 60) * 1000L
        var last = ""
        while (System.currentTimeMillis() < end) {
            // A 100 ms real sleep followed by idling the paused main looper for 100 ms keeps
            // Robolectric's clock roughly in step with the wall clock, so posted delays fire about
            // when they would on a device.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // Only the children RecyclerView has laid out are read, so rows off screen never
            // appear.
            val rows = (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
                val (name, qty, time) = listOf(R.id.name_tv, R.id.qty_tv, R.id.time_tv).map { row.findViewById<TextView>(it)!! }
                "  ${name.text} | ${qty.text} | ${time.text} (#%06X)".format(time.currentTextColor and 0xFFFFFF)
            }
            val screen = (listOf("page label: " + if (page.visibility == View.VISIBLE) page.text else "hidden") + rows)
                .joinToString("\n")
            // Printing only on change keeps the ten-per-second poll quiet until the display
            // actually differs.
            if (screen != last) {
                last = screen
                println("--- " + SimpleDateFormat("HH:mm:ss").format(Date()) + "\n" + screen)
            }
        }
        // The bitmap is drawn before the controller tears the activity down, while the decor view
        // still has its laid-out size; createBitmap throws on a zero width or height.
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        controller.pause().stop().destroy()
        // The path is relative to the working directory, and its target folder must already exist.
        FileOutputStream("target/screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- finished; last screen in target/screen.png")
    }
}
