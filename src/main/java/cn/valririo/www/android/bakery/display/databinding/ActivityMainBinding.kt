/*
 * Inflates activity_main and keeps typed references to its root and three child views, so callers
 * reach them without repeated lookups.
 */
package cn.valririo.www.android.bakery.display.databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.valririo.www.android.bakery.display.R

/**
 * activity_main 的视图绑定，按 view binding 生成类的样子手写（Maven 构建不运行生成器）
 */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val productLl: LinearLayout,
    val productCv: RecyclerView,
    val pageTv: TextView,
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflates with no parent and without attaching, so the caller must set root as the
            // content view; the cast throws if the layout root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Each !! throws at once if an id is missing from the layout, instead of handing out a
            // null view.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.product_ll)!!,
                root.findViewById(R.id.product_cv)!!,
                root.findViewById(R.id.page_tv)!!
            )
        }
    }
}
