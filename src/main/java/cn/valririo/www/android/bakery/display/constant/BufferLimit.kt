/*
 * Holds the cap on incoming payload size: 1048576 bytes, exclusive.
 */
package cn.valririo.www.android.bakery.display.constant

object BufferLimit {
    /**
     * 接收数据长度上限（不含），单位字节
     */
    val bufferSize = 1024 * 1024
}
