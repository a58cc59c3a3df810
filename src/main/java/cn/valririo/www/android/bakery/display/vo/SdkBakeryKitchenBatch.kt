package cn.valririo.www.android.bakery.display.vo

/**
 * 一批出品数据，actionType 0 新增，1 更新
 */
class SdkBakeryKitchenBatch(
    val actionType: Int,
    val productItems: List<SdkBakeryKitchenProductItem>?,
)
