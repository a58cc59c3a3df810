package cn.valririo.www.android.bakery.display.codec

import java.nio.ByteBuffer
import java.nio.ByteOrder

object ByteConverter {

    fun readLittleEndianInt(data:ByteArray):Int{
        val wrap = ByteBuffer.wrap(data)
        wrap.order(ByteOrder.LITTLE_ENDIAN)
        return wrap.asIntBuffer().get()
    }
}
