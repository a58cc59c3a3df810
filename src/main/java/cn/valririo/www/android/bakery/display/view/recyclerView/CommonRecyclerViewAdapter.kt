/*
 * Base RecyclerView adapter over a list given once: every row is inflated from the single
 * layoutId, and subclasses fill it in convert, which receives the item at the bound position.
 */
package cn.valririo.www.android.bakery.display.view.recyclerView

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 通用适配器：每行用 layoutId 布局，由 convert 绑定数据
 */
abstract class CommonRecyclerViewAdapter<T>(
    private val context: Context,
    private val list: List<T>,
    private val layoutId: Int,
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Inflating against parent without attaching gives the row the parent's layout params;
        // RecyclerView attaches it itself.
        return ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The list is read at bind time, so if the list passed in is mutable, changes show only
        // after the adapter is notified.
        convert(holder, list[position], position)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    abstract fun convert(holder: ViewHolder?, item: T, position: Int)
}
