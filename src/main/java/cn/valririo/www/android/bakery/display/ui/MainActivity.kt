/*
 * Shows kitchen product items on a display as a list of fixed-height pages that turns on its own,
 * fed by batches from KitchenSocketServer. Each batch is moved onto the UI thread. Action 0
 * appends items not already listed, and action 1 copies state, qty and finish time onto items
 * already listed. A Timer ticks every 6 s, starting 10 s after launch. About once a minute it
 * drops items that have been released or finished for a minute, then it scrolls one page forward
 * or wraps to the top. productItems is shared by the timer thread and the UI thread.
 */
package cn.valririo.www.android.bakery.display.ui

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import cn.valririo.www.android.bakery.display.R
import cn.valririo.www.android.bakery.display.codec.DateUtils
import cn.valririo.www.android.bakery.display.codec.QuantityFormatter
import cn.valririo.www.android.bakery.display.databinding.ActivityMainBinding
import cn.valririo.www.android.bakery.display.socket.KitchenSocketServer
import cn.valririo.www.android.bakery.display.view.recyclerView.CommonRecyclerViewAdapter
import cn.valririo.www.android.bakery.display.view.recyclerView.ViewHolder
import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenBatch
import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenProductItem
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

class MainActivity : AppCompatActivity() {

    //一页展示的数量
    private val pageSize = 5

    //超时时间
    private val timeoutMillis = 60 * 1000L

    //刷新时间
    private val timerPeriodMillis = 6 * 1000L

    /**
     * Stays 0 until the post in onCreate measures productLl; convert forces every row to this
     * height so pageSize rows fill the screen.
     */
    private var rowHeight = 0
    private lateinit var binding: ActivityMainBinding
    /**
     * Copy-on-write, so the timer thread can iterate it while the UI thread adds or removes items;
     * every change is made inside runOnUiThread.
     */
    private lateinit var productItems: CopyOnWriteArrayList<SdkBakeryKitchenProductItem>
    private lateinit var adapter: CommonRecyclerViewAdapter<SdkBakeryKitchenProductItem>
    private var refreshTimer: Timer? = null
    /**
     * 0 marks the first timer tick, which only records the time, so the first purge comes one
     * timeout later.
     */
    private var lastJudgeStateTimeStamp = 0L

    private val batchListener: KitchenSocketServer.BatchListener = object : KitchenSocketServer.BatchListener {
        override fun onBatchReceived(batch: SdkBakeryKitchenBatch?) {
            Log.e("chl", "onBatchReceived>>>>>>>>>>>>>>")
            runOnUiThread {
                if (batch != null) {
                    // contains and indexOf rely on SdkBakeryKitchenProductItem equality to match
                    // an incoming item with a listed one.
                    if (batch.actionType == 0) {
                        if (batch.productItems.isNullOrEmpty()) return@runOnUiThread
                        val addList = mutableListOf<SdkBakeryKitchenProductItem>()
                        for (item in batch.productItems) {
                            if (!productItems.contains(item)) {
                                addList.add(item)
                            }
                        }
                        if (addList.isNotEmpty()) {
                            productItems.addAll(addList)
                            adapter.notifyDataSetChanged()
                            updatePageInfo()
                        }
                    } else if (batch.actionType == 1) {
                        if (batch.productItems.isNullOrEmpty()) return@runOnUiThread
                        for (item in batch.productItems) {
                            val index = productItems.indexOf(item)
                            if (index > -1) {
                                val productItem = productItems[index]
                                productItem.state = item.state
                                productItem.qty = item.qty
                                productItem.finishDatetimeStamp = item.finishDatetimeStamp
                                // Rebinding runs convert again, so the time label reflects the new
                                // state.
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }


                }
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The listener is set before start, so a batch handled after start reaches this activity.
        KitchenSocketServer.setBatchListener(batchListener)
        KitchenSocketServer.start()
        // Created after start, yet still in time: runOnUiThread from another thread queues behind
        // this onCreate, so the listener never sees it uninitialised.
        productItems = CopyOnWriteArrayList()

        binding.productCv.layoutManager = LinearLayoutManager(this)
        adapter = object :
            CommonRecyclerViewAdapter<SdkBakeryKitchenProductItem>(
                this,
                productItems,
                R.layout.adapter_product_item
            ) {
            override fun convert(
                holder: ViewHolder?,
                item: SdkBakeryKitchenProductItem,
                position: Int,
            ) {
                val layoutParams = holder?.itemView?.layoutParams
                layoutParams?.height = rowHeight
                holder?.itemView?.layoutParams = layoutParams
                holder?.setText(R.id.name_tv, item.productName)
                val qty = QuantityFormatter.format(item.qty)
                // The unit is appended only when present, e.g. qty "2" with unit "pcs" shows "2
                // pcs".
                holder?.setText(R.id.qty_tv, if (item.productUnitName.isNullOrEmpty()) qty else "$qty ${item.productUnitName}")
                // productionDuration is in minutes, e.g. 15 adds 900000 ms to the creation time.
                val dueTimeStamp: Long = item.createDatetimeStamp + item.productionDuration * 60 * 1000
                val currentTimeMillis = System.currentTimeMillis()
                // State 0 shows the due time in white until it has passed, then the delay text.
                // States 1 and 2 show the released text, and state 3 shows the finished text.
                when (item.state) {
                    0 -> {
                        if (currentTimeMillis > dueTimeStamp) {//已超过预计出品时间
                            holder?.setText(R.id.time_tv, getString(R.string.product_delay_release))
                            holder?.setTextColor(R.id.time_tv, R.color.product_delay_release)
                        } else
                        {
                            holder?.setText(R.id.time_tv, DateUtils.formatTime(dueTimeStamp, DateUtils.getTimePattern()))
                            holder?.setTextColor(R.id.time_tv, R.color.white)
                        }
                    }

                    1,
                    2 -> {
                        holder?.setText(R.id.time_tv, getString(R.string.product_released))
                        holder?.setTextColor(R.id.time_tv, R.color.product_finished)
                    }

                    3 -> {
                        holder?.setText(R.id.time_tv, getString(R.string.product_finished))
                        holder?.setTextColor(R.id.time_tv, R.color.product_finished)
                    }
                }

            }

        }
        // The first tick is 10 s away, well after the post below has attached the adapter.
        startScrollTimer()
        // Posting waits for the first layout pass so measuredHeight is known. The +1 keeps five
        // rows at least as tall as the area, e.g. 1000 px gives 201 px per row.
        binding.root.post {
            rowHeight = binding.productLl.measuredHeight / pageSize + 1
            binding.productCv.adapter = adapter
            updatePageInfo()
        }
    }


    private fun startScrollTimer() {
        // Cancelling any earlier timer keeps a single schedule running.
        refreshTimer?.cancel()
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                //清理超时数据
                val curTimeStamp = System.currentTimeMillis()
                if (lastJudgeStateTimeStamp == 0L)
                    lastJudgeStateTimeStamp = curTimeStamp
                else {
                    Log.e("chlll", "curTimeStamp - lastJudgeStateTimeStamp >>>>>${curTimeStamp - lastJudgeStateTimeStamp}")
                    // The threshold is 59 s rather than 60 s, so timer jitter does not skip a
                    // cycle. For example, the first tick at 10 s records the time, and the tick at
                    // 70 s differs by 60000 > 59000, so the purge runs about every 60 s.
                    if (curTimeStamp - lastJudgeStateTimeStamp > timeoutMillis - 1000) {
                        val removeItemList = ArrayList<SdkBakeryKitchenProductItem>(1)
                        // Only states 1, 2 and 3 can be removed, and only once finishDatetimeStamp
                        // is at least 60 s old.
                        for (item in productItems) {
                            if (item.state != 1
                                && item.state != 2
                                && item.state != 3
                            ) {
                                continue
                            }
                            val elapsed = curTimeStamp - item.finishDatetimeStamp
                            if (elapsed < timeoutMillis) continue
                            removeItemList.add(item)
                        }
                        // notifyDataSetChanged runs even with nothing removed, so state-0 rows
                        // whose due time has passed switch to the delay text.
                        runOnUiThread {
                            if (removeItemList.isNotEmpty()) {
                                productItems.removeAll(removeItemList)
                                updatePageInfo()
                            }
                            adapter.notifyDataSetChanged()
                        }
                        lastJudgeStateTimeStamp = curTimeStamp
                    }
                }
                Log.e("chlll", "切屏》》》》》》")
                // With five or fewer items everything fits on one page, so the list does not
                // scroll.
                if (productItems.size <= pageSize) return // 数据不足一屏，不需要滚动
                runOnUiThread {
                    val curFirstVisibleItemPosition: Int = findFirstVisibleItem()
                    // With 12 items: first visible 5 gives 10 ≤ 11, so the list scrolls a page;
                    // first visible 10 gives 15 > 11, so it wraps to 0.
                    val nextPosition = curFirstVisibleItemPosition + pageSize
                    Log.e("chlll", "切屏 curFirstVisibleItemPosition》》》》》》$curFirstVisibleItemPosition")
                    Log.e("chlll", "切屏 nextPosition》》》》》》$nextPosition")
                    if (nextPosition <= (productItems.size - 1)) {
                        // Scrolls by pixels, which lands on a page boundary only because every row
                        // is rowHeight tall.
                        binding.productCv.scrollBy(0, (rowHeight * pageSize))
                    } else {
                        binding.productCv.scrollToPosition(0)
                    }
                    // Posted so the page label reads visible positions after the scroll has been
                    // laid out.
                    binding.productCv.post { updatePageInfo() }
                }
            }
        }, 10000, timerPeriodMillis)
    }

    private fun updatePageInfo() {
        if (productItems.isNullOrEmpty()) binding.pageTv.visibility = View.GONE
        else {
            binding.pageTv.visibility = View.VISIBLE
            binding.pageTv.text = "${getCurrentPage()}/${getPageCount()}页"
        }

    }


    /**
     * Rounds up, e.g. 12 items give 3 pages, 10 give 2, and 0 to 5 give 1.
     */
    private fun getPageCount(): Int {
        var pageCount = 1
        if (productItems.size > pageSize) {
            pageCount = if (productItems.size % pageSize == 0) {
                productItems.size / pageSize
            } else {
                1 + productItems.size / pageSize
            }
        }
        return pageCount
    }

    private fun findLastVisibleItem(): Int {
        val layoutManager = binding.productCv.layoutManager as LinearLayoutManager
        return layoutManager.findLastVisibleItemPosition()
    }

    private fun findFirstVisibleItem(): Int {
        val layoutManager = binding.productCv.layoutManager as LinearLayoutManager
        return layoutManager.findFirstVisibleItemPosition()
    }

    private fun getCurrentPage(): Int {
        // Derived from the last visible row, e.g. row 9 gives 9/5+1 = page 2.
        return findLastVisibleItem() / pageSize + 1
    }

    override fun onDestroy() {
        // Stops the timer and the server so neither keeps running after the activity is gone.
        refreshTimer?.cancel()
        KitchenSocketServer.stop()
        super.onDestroy()
    }

}
