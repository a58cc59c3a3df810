/*
 * Renders a Double quantity as plain decimal text.
 */
package cn.valririo.www.android.bakery.display.codec

import java.math.BigDecimal

object QuantityFormatter {

    /**
     * 去掉多余的零：2.0 -> "2"，1.50 -> "1.5"
     */
    fun format(qty: Double): String {
        // valueOf goes through Double.toString, so 1.50 gives "1.5"; toPlainString keeps 100.0 as
        // "100" rather than "1E+2".
        return BigDecimal.valueOf(qty).stripTrailingZeros().toPlainString()
    }
}
