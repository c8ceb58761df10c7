/*
 * Runs DefaultHTTPService against a real HTTP server bound to the loopback address, whose single
 * handler answers by path: /echo mirrors the method, the X-Test and Content-Type headers and the
 * body; /raw sends three bytes; /missing sends a 404 with a JSON body; /slow blocks on a latch.
 * One test checks that each verb reaches the server with the headers and body it was given. The
 * other checks that each kind of failure maps to its own HTTPServiceException subclass. stopServer
 * opens the latch before stopping, so a handler thread stuck on /slow can finish.
 */
package org.bralaren.android.common.http

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

class DefaultHTTPServiceTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Port 0 lets the system pick a free port; base reads the chosen one back from server.address
     * after binding.
     */
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)
    private val release = CountDownLatch(1)
    private val service = DefaultHTTPService()
    private val base get() = "http://${loopback.hostAddress}:${server.address.port}"

    @Before
    fun startServer() {
        server.createContext("/") { exchange ->
            val request = exchange.requestBody.readBytes().decodeToString()
            val (status, reply) = when (exchange.requestURI.path) {
                "/echo" -> 200 to with(exchange.requestHeaders) {
                    "${exchange.requestMethod}|${getFirst("X-Test")}|${getFirst("Content-Type")}|$request"
                }.toByteArray()
                "/raw" -> 200 to byteArrayOf(0, -1, 7)
                "/missing" -> 404 to """{"error":"not_found"}""".toByteArray()
                "/slow" -> { release.await(); 200 to ByteArray(0) }
                else -> 200 to ByteArray(0)
            }
            // With this server a length of 0 means a chunked reply, so an empty reply must send -1
            // to say there is no body at all.
            exchange.sendResponseHeaders(status, if (reply.isEmpty()) -1 else reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        // Daemon threads from a cached pool keep a handler blocked on /slow from holding up other
        // requests or the exit of the test JVM.
        server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        server.start()
    }

    @After
    fun stopServer() {
        release.countDown()
        server.stop(0)
    }

    @Test
    fun getDeleteRawDataAndPostJSONReachTheServer() = runBlocking {
        val headers = mapOf("X-Test" to "1")
        // GET sends no Content-Type and no body, so the echo shows null and ends with an empty
        // field.
        assertEquals("GET|1|null|", service.get("$base/echo", headers) { it })
        // DELETE is called without headers, so X-Test echoes null while the body still goes out as
        // JSON.
        assertEquals("DELETE|null|application/json; charset=utf-8|{\"a\":1}", service.delete("$base/echo", "{\"a\":1}") { it })
        assertArrayEquals(byteArrayOf(0, -1, 7), service.getRawData("$base/raw") { it })
        assertEquals("POST|1|application/json; charset=utf-8|{}", service.postJSON("$base/echo", "{}", headers) { it })
    }

    /**
     * Returns the HTTPServiceException the call throws; if the call succeeds, the AssertionError
     * is not caught here and fails the test.
     */
    private fun failure(call: suspend () -> Any?): HTTPServiceException = try {
        runBlocking { call() }
        throw AssertionError("no failure")
    } catch (e: HTTPServiceException) {
        e
    }

    @Test
    fun failuresAreMapped() {
        val notFound = failure { service.get("$base/missing") { it } }
        assertTrue(notFound is HTTPServiceException.UnsuccessfulRequest)
        assertEquals(404, (notFound as HTTPServiceException.UnsuccessfulRequest).statusCode)
        assertEquals("""{"error":"not_found"}""", notFound.responseBody)

        // An empty body reaches the transformation as ""; a transformation that finds nothing in
        // it makes the call fail as a serialization error.
        assertTrue(failure { service.get("$base/empty") { it.ifEmpty { null } } } is HTTPServiceException.SerializationError)
        assertTrue(failure { service.get("http://unknown-host.invalid/") { it } } is HTTPServiceException.UnknownHostError)
        // The socket is closed as soon as its port is read, so nothing listens there and
        // connecting is refused.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        assertTrue(failure { service.get("http://${loopback.hostAddress}:$closedPort/") { it } } is HTTPServiceException.ConnectionError)
        // OkHttp's default read timeout is 10 s
        assertTrue(failure { service.get("$base/slow") { it } } is HTTPServiceException.TimeoutException)
    }
}
