/*
 * Runs a TCP server on its own thread: start raises the open flag, then run binds a ServerSocket
 * to the given port and blocks in accept. Each accepted socket gets a ServerSocketThread, which
 * starts itself when it is constructed. Each client thread adds itself to clientList, reads raw
 * chunks, decodes them as UTF-8 and hands the text and its socket to the listener. When it
 * finishes, it closes the socket and removes itself from the list. close clears the shared flag
 * and closes the server socket, which ends the accept loop; client threads only see the cleared
 * flag between reads.
 */
package com.welvarix.hyzn.intelligent_office.esp

import com.welvarix.hyzn.intelligent_office.utils.LogUtil
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.text.Charsets

class TCPServer(port: Int, listener: ReceiveListener?) : Thread() {
    private var serverSocket: ServerSocket? = null
    /**
     * Set true by start and false by close. The accept loop and every client read loop check it
     * before each pass.
     */
    private var isTCPServerOpen = false

    /**
     * Holds a client thread only while that thread's run is active, so getClientNum counts
     * connections still being served.
     */
    private val clientList: ArrayList<ServerSocketThread> =
        ArrayList<ServerSocketThread>()

    private var cont: TCPServer? = null
    private var port: Int = port
    private var listener: ReceiveListener? = listener

    interface ReceiveListener {
        // 接收客户机消息
        fun Receive(socket: Socket?, receive: String?)
        fun onFail(err: String?)
    }

    init {
        cont = this
    }

    @Synchronized
    override fun start() {
        // The flag must be true before the thread begins, or the while check in run would fail at
        // once and the server would exit without accepting anyone.
        isTCPServerOpen = true
        super.start()
    }

    override fun run() {
        // Any IOException ends the whole accept loop and the thread, including the SocketException
        // that accept throws when close shuts the server socket.
        try {
            //建立服务器，监听端口
            serverSocket = ServerSocket(port)
            while (isTCPServerOpen) {
                val socket: Socket

                //等待客户端连接，这儿开始阻塞
                socket = serverSocket!!.accept()

                if (socket != null) {
                    LogUtil.e("run: 新的客户端：" + socket)
                    //新建通讯线程
                    val r = ServerSocketThread(socket)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun getClientNum(): Int {
        return clientList.size
    }


    /**
     * Closing the server socket is what unblocks the pending accept; clearing the flag alone would
     * leave run waiting for one more client.
     */
    fun close() {
        isTCPServerOpen = false
        try {
            serverSocket!!.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    inner class ServerSocketThread(socket: Socket) : Thread() {
        private val socket: Socket = socket
        private var pw: PrintWriter? = null
        private var inputStream: InputStream? = null
        var length= 0
        /**
         * A single read yields at most 2048 bytes, so a longer message reaches the listener over
         * several Receive calls.
         */
        var buff = ByteArray(2048)
        var receive: String? = null //客户端机发的数据

        init {
            try {
                // If no data arrives for 8 s, read throws SocketTimeoutException, and the loop
                // below treats that as a dead client and ends the thread.
                this.socket.soTimeout = 8000 //超时断开 8000ms
                inputStream = this.socket.getInputStream()
                //向客户端发送数据
                pw = PrintWriter(this.socket.getOutputStream(), true)
                // The thread starts from the constructor, so the caller needs no reference to it.
                // If opening the streams fails, start is skipped and the listener gets onFail
                // instead.
                start()
            } catch (e2: IOException) {
                listener!!.onFail(e2.message!!)
                e2.printStackTrace()
            }
        }

        override fun run() {
            clientList.add(this)

            //循环，保证与客户端持续通讯 当server close方法执行，这儿会停止
            while (isTCPServerOpen && !socket.isClosed && !socket.isInputShutdown) {
                try {
                    // read returns -1 once the client has shut down its sending side.
                    length = inputStream!!.read(buff)
                    if (length != -1) {
                        //注意指定编码格式，发送方和接收方一定要统一，建议使用UTF-8
                        receive = String(buff, 0, length, Charsets.UTF_8)

                        listener!!.Receive(socket, receive)
                    } else {
                        LogUtil.e("客户端断开，关闭通讯线程: " + this)
                        break
                    }
                } catch (ex: SocketTimeoutException) {
                    LogUtil.e("长时间未收到客户端数据，关闭通讯线程：" + this)
                    break
                } catch (ex: IOException) {
                    listener!!.onFail("接收数据异常")
                    ex.printStackTrace()
                    break
                }
            }
            // This runs after every loop exit, whether from end of stream, timeout, error or the
            // cleared flag. remove runs only if close did not throw.
            try {
                socket.close()
                clientList.remove(this)
            } catch (ex: IOException) {
                listener!!.onFail("关闭与客户端之间的通讯出现异常")
                ex.printStackTrace()
            }
        }

        /**
         * PrintWriter reports no IO errors, so true only means the socket was not closed at the
         * moment of the check.
         */
        fun send(msg: String): Boolean {
            if (!socket.isClosed()) {
                pw!!.println(msg)
                pw!!.flush()
                return true
            } else {
                return false
            }
        }
    }
}
