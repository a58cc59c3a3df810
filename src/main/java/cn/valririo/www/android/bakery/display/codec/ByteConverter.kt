/*
 * Reads the first four bytes of an array as a little-endian Int, so 01 00 00 00 gives 1.
 */
package cn.valririo.www.android.bakery.display.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ByteConverter {

    fun readLittleEndianInt(data:ByteArray):Int{
        val buffer = ByteBuffer.wrap(data)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        return buffer.asIntBuffer().get()
    }
}
