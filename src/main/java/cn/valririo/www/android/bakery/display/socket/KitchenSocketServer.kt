/*
 * Runs a TCP server on port 9300 that serves one connection at a time, each carrying one
 * length-prefixed JSON batch, and hands the decoded batch to the registered listener. start
 * launches a ListenerThread, which opens the ServerSocket lazily and then loops accept, read and
 * close while running is set and it is still the current thread. stop clears those fields and
 * closes the socket, which ends a blocked accept, then drops the listener. Nothing is written back
 * to the client.
 */
package cn.valririo.www.android.bakery.display.socket

import android.os.SystemClock
import android.util.Log
import cn.valririo.www.android.bakery.display.codec.GsonProvider
import cn.valririo.www.android.bakery.display.codec.ByteConverter
import cn.valririo.www.android.bakery.display.constant.BufferLimit
import cn.valririo.www.android.bakery.display.vo.SdkBakeryKitchenBatch
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.ServerSocket
import java.net.Socket

object KitchenSocketServer {

    /**
     * 本地端口
     */
    private const val port = 9300

    private val gson = GsonProvider.gson

    /**
     * 是否在运行
     */
    private var running = false

    private var serverSocket: ServerSocket? = null

    @Volatile
    private var listenerThread: ListenerThread? = null

    private var batchListener: BatchListener? = null

    class ListenerThread : Thread() {
        override fun run() {
            // The identity check makes a thread that a later start replaced, or that stop cleared,
            // leave its loop even if running is true again.
            while (running && listenerThread === this) {
                try {
                    // If opening the socket fails, the non-null assertion on serverSocket in
                    // handleConnection throws and is caught there, and the loop retries after the
                    // 200 ms pause.
                    if (serverSocket == null) {
                        serverSocket = ServerSocket(port)
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                }
                SystemClock.sleep(200)
                handleConnection()
            }
        }
    }

    fun setBatchListener(listener: BatchListener) {
        batchListener = listener
    }


    fun start() {
        running = true

        listenerThread = ListenerThread()
        listenerThread!!.start()
    }


    fun stop() {
        running = false
        listenerThread = null
        closeQuietly(serverSocket)
        serverSocket = null
        batchListener = null
    }


    /**
     * 处理客户端请求
     */
    private fun handleConnection(): Boolean {
        var socket: Socket? = null
        var inputStream: InputStream? = null
        var outputStream: OutputStream? = null
        var dos: DataOutputStream? = null
        var dis: DataInputStream? = null
        try {
            //处理客户端请求
            socket = serverSocket!!.accept()
            // Reads that stall for more than 10 seconds throw SocketTimeoutException, so a silent
            // client cannot hold the single loop forever.
            socket.soTimeout = 10000
            inputStream = socket.getInputStream()
            outputStream = socket.getOutputStream()
            dos = DataOutputStream(outputStream)
            dis = DataInputStream(inputStream)
            // 读取客户端发送的数据长度（小端序）
            val header = ByteArray(Int.SIZE_BYTES)
            var count = dis.read(header, 0, header.size)
            // A short first read, say 2 of 4 bytes, is completed with readFully. A result of -1
            // means the client closed before sending, and the frame is skipped.
            if (count in 1 until header.size) {
                dis.readFully(header, count, header.size - count)
                count = header.size
            }
            if (count == header.size) {
                val size = ByteConverter.readLittleEndianInt(header)
                // A length of zero or less, or of 1048576 and above, is ignored without reading a
                // body. For example, header 10 00 00 00 means 16 bytes of UTF-8 JSON follow.
                if (size in 1 until BufferLimit.bufferSize) {
                    val data = ByteArray(size)
                    dis.readFully(data, 0, size)
                    val resultStr = String(data, charset("UTF-8"))
                    Log.e("chlll", "resultStr >>> resultStr")

                    val batch = gson.fromJson(resultStr, SdkBakeryKitchenBatch::class.java)
                    // The listener runs on the listener thread, not the main thread.
                    batchListener?.onBatchReceived(batch)
                }
            }
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            // The streams and the socket are always closed, so each connection is released before
            // the next accept.
            closeQuietly(dis)
            closeQuietly(inputStream)
            closeQuietly(dos)
            closeQuietly(outputStream)
            closeQuietly(socket)
        }
    }


    private fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }


    interface BatchListener {
        fun onBatchReceived(batch: SdkBakeryKitchenBatch?)
    }
}
