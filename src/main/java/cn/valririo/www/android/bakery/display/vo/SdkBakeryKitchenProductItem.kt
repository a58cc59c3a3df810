/*
 * Mutable kitchen order row whose equals and hashCode use only id, so lists and sets treat two
 * objects with the same id as one item even when their other fields differ.
 */
package cn.valririo.www.android.bakery.display.vo

/**
 * 出品项，只按 id 判等：列表中的项会被更新 state、qty、finishDatetimeStamp
 */
class SdkBakeryKitchenProductItem(
    val id: Long,
    val productName: String?,
    val productUnitName: String?,
    var qty: Double,
    var state: Int,
    val createDatetimeStamp: Long,
    /**
     * 制作时长，单位分钟
     */
    val productionDuration: Int,
    var finishDatetimeStamp: Long,
) {
    override fun equals(other: Any?): Boolean {
        return other is SdkBakeryKitchenProductItem && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
