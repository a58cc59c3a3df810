/*
 * Row holder whose helpers find a TextView by id on every call and do nothing when the row has no
 * view with that id.
 */
package cn.valririo.www.android.bakery.display.view.recyclerView

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun setText(viewId: Int, text: CharSequence?) {
        itemView.findViewById<TextView>(viewId)?.text = text
    }

    /**
     * colorResId 是颜色资源 id
     */
    fun setTextColor(viewId: Int, colorResId: Int) {
        // Passing a raw colour int instead of a resource id makes getColor fail for an unknown
        // resource.
        itemView.findViewById<TextView>(viewId)?.setTextColor(ContextCompat.getColor(itemView.context, colorResId))
    }
}
