/*
 * STAND-IN for the TrueTime library (com.instacart.library.truetime), which no registry here
 * serves. It keeps only what DefaultRemoteClockSyncService and DefaultTimeProvider call, and does
 * the real work: initialize() sends one SNTP request (RFC 4330, UDP) to the host it is given and
 * keeps the offset between that server's clock and this device's clock; now() is the device's
 * clock corrected by that offset, and throws IllegalStateException until a sync has succeeded.
 * With withSharedPreferencesCache the offset is also written to, and read back from, shared
 * preferences.
 *
 * The host is a setting: "name" (port 123) or "name:port", e.g. an SNTP responder on this machine.
 */
package com.instacart.library.truetime

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Date

class TrueTime private constructor() {
    private var ntpHost: String? = null
    private var timeoutMillis = 30_000

    fun withNtpHost(ntpHost: String) = apply { this.ntpHost = ntpHost }

    fun withConnectionTimeout(timeoutMillis: Int) = apply { this.timeoutMillis = timeoutMillis }

    fun withSharedPreferencesCache(context: Context) = apply {
        cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE)
    }

    /** Queries the host once; throws IOException when it gives no usable answer in time. */
    @Throws(IOException::class)
    fun initialize() {
        val ntpHost = ntpHost ?: throw IllegalStateException("no NTP host given")
        val colons = ntpHost.count { it == ':' }
        val host = if (colons == 1) ntpHost.substringBefore(':') else ntpHost
        val port = if (colons == 1) ntpHost.substringAfter(':').toInt() else NTP_PORT

        DatagramSocket().use { socket ->
            socket.soTimeout = timeoutMillis
            val request = ByteArray(PACKET_SIZE)
            request[0] = 0x1B // leap indicator 0, version 3, mode 3 (client)
            val t0 = System.currentTimeMillis()
            writeTimestamp(request, TRANSMIT_OFFSET, t0)
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(host), port))

            val response = DatagramPacket(ByteArray(PACKET_SIZE), PACKET_SIZE)
            socket.receive(response)
            val t3 = System.currentTimeMillis()
            val data = response.data

            val mode = data[0].toInt() and 0x7
            val leap = (data[0].toInt() shr 6) and 0x3
            val stratum = data[1].toInt() and 0xFF
            if (response.length < PACKET_SIZE || mode != 4 && mode != 5 || leap == 3 || stratum !in 1..15) {
                throw IOException("unusable SNTP answer from $ntpHost")
            }
            if (!request.copyOfRange(TRANSMIT_OFFSET, PACKET_SIZE)
                    .contentEquals(data.copyOfRange(ORIGINATE_OFFSET, ORIGINATE_OFFSET + 8))) {
                throw IOException("SNTP answer from $ntpHost does not match the request")
            }
            val t1 = readTimestamp(data, RECEIVE_OFFSET)
            val t2 = readTimestamp(data, TRANSMIT_OFFSET)
            val newOffset = ((t1 - t0) + (t2 - t3)) / 2
            offset = newOffset
            cache?.edit()?.putLong(CACHE_KEY, newOffset)?.apply()
        }
    }

    companion object {
        private const val NTP_PORT = 123
        private const val PACKET_SIZE = 48
        private const val ORIGINATE_OFFSET = 24
        private const val RECEIVE_OFFSET = 32
        private const val TRANSMIT_OFFSET = 40
        /** Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01. */
        private const val EPOCH_OFFSET_SECONDS = 2_208_988_800L
        private const val CACHE_NAME = "truetime_cache"
        private const val CACHE_KEY = "offset_millis"

        @Volatile private var offset: Long? = null
        @Volatile private var cache: SharedPreferences? = null

        fun build() = TrueTime()

        fun isInitialized() = currentOffset() != null

        fun now(): Date {
            val offset = currentOffset() ?: throw IllegalStateException("TrueTime was not initialized successfully yet")
            return Date(System.currentTimeMillis() + offset)
        }

        private fun currentOffset(): Long? =
            offset ?: cache?.takeIf { it.contains(CACHE_KEY) }?.getLong(CACHE_KEY, 0)

        private fun readTimestamp(buffer: ByteArray, index: Int): Long {
            val bytes = ByteBuffer.wrap(buffer, index, 8)
            val seconds = bytes.int.toLong() and 0xFFFFFFFFL
            val fraction = bytes.int.toLong() and 0xFFFFFFFFL
            return (seconds - EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L
        }

        private fun writeTimestamp(buffer: ByteArray, index: Int, millis: Long) {
            val seconds = millis / 1000 + EPOCH_OFFSET_SECONDS
            val fraction = (millis % 1000) * 0x100000000L / 1000
            ByteBuffer.wrap(buffer, index, 8).putInt(seconds.toInt()).putInt(fraction.toInt())
        }
    }
}
