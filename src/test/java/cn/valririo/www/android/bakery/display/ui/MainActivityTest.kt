/*
 * Runs the real MainActivity under Robolectric and talks to it over a local TCP socket with
 * length-prefixed JSON frames, then reads back the RecyclerView rows and page label. Each test
 * builds a fresh activity in the field initialisers and destroys it in @After unless the test
 * already did. waitFor pumps the paused main looper between polls, so UI work posted from outside
 * the main thread gets to run. Expected due times derive from the same start stamp the items
 * carry, so assertions hold whatever the wall clock reads.
 */
package cn.valririo.www.android.bakery.display.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cn.valririo.www.android.bakery.display.R
import cn.valririo.www.android.bakery.display.codec.GsonProvider
import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenBatch
import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenProductItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ConnectException
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

/**
 * MainActivity as Android starts it, fed real frames on port 9300.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Captured before setup so every default created stamp and due() share one base; the timing
     * assertions measure elapsed time from here.
     */
    private val start = System.currentTimeMillis()
    /**
     * setup() runs create, start, resume and the first layout, so the view lookups below find
     * their views.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val list = activity.findViewById<RecyclerView>(R.id.product_cv)!!
    private val page = activity.findViewById<TextView>(R.id.page_tv)!!

    @After
    fun destroy() {
        // Skipped when a test has already destroyed the activity, so destroy is not called twice.
        if (!activity.isDestroyed) controller.destroy()
    }

    /**
     * Polls done until true, idling the main looper 50 ms after each 50 ms real sleep; check
     * throws IllegalStateException once the wall-clock limit passes.
     */
    private fun waitFor(seconds: Long = 5, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun send(data: ByteArray) {
        lateinit var socket: Socket
        // Retries the connect until it succeeds, since the listener may still be starting right
        // after setup.
        waitFor { runCatching { socket = Socket("127.0.0.1", 9300) }.isSuccess }
        // The server may close before reading all of a frame that it drops.
        socket.use { runCatching { it.getOutputStream().write(data) } }
    }

    /**
     * Prefixes a 4-byte little-endian length, e.g. 7 bytes of JSON gives 07 00 00 00 first; size
     * defaults to the true UTF-8 length but can be set wrong to build bad frames.
     */
    private fun frame(json: String, size: Int = json.toByteArray().size): ByteArray {
        val bytes = json.toByteArray()
        return ByteBuffer.allocate(4 + bytes.size).order(ByteOrder.LITTLE_ENDIAN).putInt(size).put(bytes).array()
    }

    /** json with spaces after it up to the given byte length */
    private fun padded(json: String, bytes: Int) = json + " ".repeat(bytes - json.toByteArray().size)

    private fun batch(actionType: Int, vararg items: SdkBakeryKitchenProductItem): String {
        return GsonProvider.gson.toJson(SdkBakeryKitchenBatch(actionType, items.toList()))
    }

    /**
     * Every item lasts 30 minutes and is named 面包 plus its id, which rows() and due() rely on.
     */
    private fun item(id: Long, state: Int = 0, qty: Double = 1.0, unit: String? = null, created: Long = start,
                     finished: Long = 0) =
        SdkBakeryKitchenProductItem(id, "面包$id", unit, qty, state, created, 30, finished)

    /**
     * Created plus 30 minutes as HH:mm, e.g. created 08:10:00 gives 08:40.
     */
    private fun due(created: Long = start) = SimpleDateFormat("HH:mm").format(Date(created + 30 * 60 * 1000))

    private fun waitForRows(count: Int, seconds: Long = 5) = waitFor(seconds) { list.adapter?.itemCount == count }

    /** Each visible row as "name|qty|time|colour of the time". */
    private fun rows(): List<String> {
        // A time colour matching none of these resources shows as null in the row string.
        val colours = mapOf(R.color.white to "white", R.color.product_delay_release to "delay",
            R.color.product_finished to "finished")
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            val (name, qty, time) = listOf(R.id.name_tv, R.id.qty_tv, R.id.time_tv).map { row.findViewById<TextView>(it)!! }
            val colour = colours.entries.firstOrNull { ContextCompat.getColor(activity, it.key) == time.currentTextColor }
            "${name.text}|${qty.text}|${time.text}|${colour?.value}"
        }
    }

    @Test
    fun opensEmptyWithTheLabelHiddenAndListens() {
        // An empty write only proves the listener accepts connections.
        send(ByteArray(0))
        waitFor { list.adapter != null }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(View.GONE, page.visibility)
    }

    @Test
    fun addsOnlyItemsNotYetListed() {
        send(frame(batch(0, item(1), item(2))))
        waitForRows(2)
        assertEquals(View.VISIBLE, page.visibility)
        // Two items fit on one page, so the label reads 1/1页.
        assertEquals("1/1页", page.text)
        // Item 2 is already listed, so its qty 9 is ignored and only item 3 is appended.
        send(frame(batch(0, item(2, qty = 9.0), item(3))))
        waitForRows(3)
        assertEquals(listOf("面包1|1|${due()}|white", "面包2|1|${due()}|white", "面包3|1|${due()}|white"), rows())
    }

    @Test
    fun updatesListedItemsAndDropsUnknownOnes() {
        send(frame(batch(0, item(1), item(2))))
        waitForRows(2)
        // Action 1 updates item 2 in place; item 9 was never added, so it is dropped rather than
        // appended.
        send(frame(batch(1, item(2, state = 3, qty = 4.0, finished = start), item(9, state = 1))))
        // State 3 shows 已完成 in the finished colour, and qty 4.0 prints as 4.
        waitFor { rows()[1] == "面包2|4|已完成|finished" }
        assertEquals(listOf("面包1|1|${due()}|white", "面包2|4|已完成|finished"), rows())
    }

    @Test
    fun dropsBadFramesAndGoesOnAccepting() {
        val json = batch(0, item(1))
        // A declared length of 0 is dropped.
        send(frame(batch(0, item(2)), 0))
        // A body of exactly 1 MiB is dropped, while the 1 MiB minus one body below gets through,
        // so the limit lies between them.
        send(frame(padded(batch(0, item(3)), 1024 * 1024)))
        // Truncated JSON fails to parse and is dropped.
        send(frame(batch(0, item(4)).dropLast(2)))
        // The declared length is one byte more than is sent, so the frame never completes before
        // the socket closes.
        send(frame(json, json.toByteArray().size + 1))
        // Trailing spaces are tolerated, so item 1 is the only item that arrives.
        send(frame(padded(json, 1024 * 1024 - 1)))
        waitForRows(1)
        assertEquals(listOf("面包1|1|${due()}|white"), rows())
    }

    @Test
    fun rowsShowQtyUnitAndTimeByState() {
        // 31 minutes back puts item 2 past its 30-minute due time, so it shows 延迟出品 in the delay
        // colour.
        val late = start - 31 * 60 * 1000
        send(frame(batch(0, item(1, qty = 2.0, unit = "个"), item(2, qty = 1.50, created = late), item(3, state = 1),
            item(4, state = 2, qty = 0.25, unit = "kg"), item(5, state = 3))))
        waitForRows(5)
        // Quantity and unit join with a space, e.g. 2.0 and 个 give "2 个"; states 1 and 2 show 已出品
        // and state 3 shows 已完成, all in the finished colour.
        assertEquals(listOf("面包1|2 个|${due()}|white", "面包2|1.5|延迟出品|delay", "面包3|1|已出品|finished",
            "面包4|0.25 kg|已出品|finished", "面包5|1|已完成|finished"), rows())
    }

    @Test
    fun turnsPagesEverySixSecondsAndWraps() {
        // Six items span two pages, with 面包1 first on page one and 面包6 last on page two.
        send(frame(batch(0, *(1L..6L).map { item(it) }.toTypedArray())))
        waitForRows(6)
        assertEquals("1/2页", page.text)
        assertEquals("面包1", rows()[0].substringBefore("|"))
        // Together with the next assert, the second page must appear no sooner than 10 s after
        // start and within 15 s of polling.
        waitFor(15) { page.text == "2/2页" }
        assertTrue(System.currentTimeMillis() - start >= 10_000)
        assertEquals("面包6", rows().last().substringBefore("|"))
        // After the last page it wraps back to page one.
        waitFor(8) { page.text == "1/2页" }
        assertEquals("面包1", rows()[0].substringBefore("|"))
    }

    @Test
    fun sweepsFinishedItemsAMinuteOldAndRedrawsTheRest() {
        // 20 s short of 30 minutes old, so item 2 is on time now and turns late about 20 s later.
        val dueSoon = start - 30 * 60 * 1000 + 20_000
        // Item 1 finished two minutes before start; item 3 finishes 30 s after start, so it is too
        // recent to be swept when the rows drop to two.
        send(frame(batch(0, item(1, state = 3, finished = start - 120_000), item(2, created = dueSoon),
            item(3, state = 2, finished = start + 30_000))))
        waitForRows(3)
        assertEquals("面包2|1|${due(dueSoon)}|white", rows()[1])
        waitForRows(2, 80)
        // Item 1 leaves only after more than 60 s, so the sweep does not run at once although item
        // 1 already qualifies.
        assertTrue(System.currentTimeMillis() - start > 60_000)
        // The same redraw shows item 2 as late.
        assertEquals(listOf("面包2|1|延迟出品|delay", "面包3|1|已出品|finished"), rows())
    }

    @Test
    fun destroyStopsTheServer() {
        // Connecting once proves the server is up before destroy.
        send(ByteArray(0))
        controller.destroy()
        // After destroy, nothing listens on 9300, so a plain connect is refused.
        assertThrows(ConnectException::class.java) { Socket("127.0.0.1", 9300) }
    }
}
