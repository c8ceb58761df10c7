package org.bralaren.android.common.time

import java.io.Closeable
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.concurrent.thread

/**
 * SNTP server on this machine's loopback address for tests: answers each request with its own
 * clock shifted by [offsetMillis], after leaving the first [ignoreFirst] requests unanswered.
 * [host] is the "address:port" setting to give TrueTime (e.g. as an ntpServerHost).
 */
class SntpResponder(private val offsetMillis: Long, private val ignoreFirst: Int = 0) : Closeable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
    val host = "${InetAddress.getLoopbackAddress().hostAddress}:${socket.localPort}"
    @Volatile var requests = 0
        private set

    init {
        thread(isDaemon = true) {
            while (true) {
                val request = DatagramPacket(ByteArray(48), 48)
                try { socket.receive(request) } catch (e: IOException) { break }
                val received = System.currentTimeMillis() + offsetMillis
                if (++requests <= ignoreFirst) continue
                val answer = ByteArray(48)
                answer[0] = 0x1C // version 3, mode 4 (server)
                answer[1] = 1 // stratum 1
                System.arraycopy(request.data, 40, answer, 24, 8) // originate = client's transmit
                putTimestamp(answer, 32, received)
                putTimestamp(answer, 40, System.currentTimeMillis() + offsetMillis)
                socket.send(DatagramPacket(answer, 48, request.socketAddress))
            }
        }
    }

    private fun putTimestamp(buffer: ByteArray, index: Int, millis: Long) {
        ByteBuffer.wrap(buffer, index, 8)
            .putInt((millis / 1000 + 2_208_988_800L).toInt())
            .putInt(((millis % 1000) * 0x100000000L / 1000).toInt())
    }

    override fun close() = socket.close()
}
