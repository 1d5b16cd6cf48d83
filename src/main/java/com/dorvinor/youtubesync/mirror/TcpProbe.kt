package com.dorvinor.youtubesync.mirror

import android.util.Log
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Diagnostic TCP listener on the phone. For each connection it reads the request line and:
 *   - OPTIONS -> 204 with CORS / Private Network Access preflight headers.
 *   - GET -> 200 with a small HTML page showing the phone's local address.
 *   - anything else -> 405.
 */
class TcpProbe(port: Int = 8765) {
    private val server = ServerSocket(port)
    @Volatile private var closed = false

    // Bounded pool so a burst of connections can't spawn an unbounded number of threads.
    private val pool = ThreadPoolExecutor(
        4, 4, 10L, TimeUnit.SECONDS, ArrayBlockingQueue<Runnable>(16),
        ThreadFactory { r -> Thread(r, "tcpprobe-conn").apply { isDaemon = true } },
    ).apply { allowCoreThreadTimeOut(true) }

    /**
     * The accept loop exits only once close() has set closed; server.close() then makes accept()
     * throw, and the flag keeps that expected error out of the log.
     */
    init {
        Thread({
            while (!closed) {
                try {
                    val s = server.accept()
                    try {
                        // Four workers plus 16 queued connections: a 21st concurrent connection is
                        // rejected and closed at once.
                        pool.execute { handleConnection(s) }
                    } catch (e: RejectedExecutionException) {
                        runCatching { s.close() } // pool saturated; refuse, stay bounded
                    }
                } catch (e: Throwable) {
                    if (!closed) Log.w(TAG, "probe accept: ${e.message}")
                }
            }
        }, "tcpprobe").apply { isDaemon = true }.start()
        Log.i(TAG, "PROBE listening tcp :$port")
    }

    fun close() {
        closed = true
        runCatching { server.close() }
        // Connections still queued are served and closed rather than dropped with their sockets
        // open. Workers blocked in a read end at the latest on their 3 s socket timeout.
        pool.shutdown()
    }

    companion object {
        private const val TAG = "CaptureTest"

        private fun handleConnection(s: Socket) {
            try {
                // Set before reading so a client that never sends a line holds one of the four
                // workers for at most 3 s; the timeout lands in the catch below.
                s.soTimeout = 3000
                val reader = s.getInputStream().bufferedReader()
                // Only the request line is read; headers and body are ignored. A connection closed
                // before any line gives an empty string, answered with 405.
                val requestLine = reader.readLine() ?: ""
                Log.i(
                    TAG,
                    "PROBE tcp from ${s.inetAddress?.hostAddress}:${s.port} -> ${s.localAddress?.hostAddress} '${requestLine.take(120)}'",
                )
                val out = s.getOutputStream()
                if (requestLine.startsWith("OPTIONS")) {
                    // Answer the Private Network Access preflight explicitly: a cross-origin
                    // request to this private host needs Access-Control-Allow-Private-Network.
                    val preflightHeaders = "HTTP/1.1 204 No Content\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Access-Control-Allow-Private-Network: true\r\n" +
                        "Access-Control-Allow-Methods: GET, OPTIONS\r\n" +
                        "Access-Control-Allow-Headers: *\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(preflightHeaders.toByteArray())
                    out.flush()
                } else if (requestLine.startsWith("GET")) {
                    val body =
                        "<!doctype html><meta name=viewport content='width=device-width'>" +
                            "<body style='background:#000;color:#f4f2ec;font:48px sans-serif;padding:40px'>" +
                            "Frunk TV: phone reached directly (${s.localAddress?.hostAddress})</body>"
                    // Content-Length counts encoded bytes, not characters; the header and the body
                    // written below both use Kotlin's default UTF-8.
                    val bodyBytes = body.toByteArray()
                    // CORS + Access-Control-Allow-Private-Network so a page from another
                    // origin can fetch this private host.
                    val resp = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Access-Control-Allow-Private-Network: true\r\n" +
                        "Content-Length: ${bodyBytes.size}\r\nConnection: close\r\n\r\n$body"
                    out.write(resp.toByteArray())
                    out.flush()
                } else {
                    val closeResp = "HTTP/1.1 405 Method Not Allowed\r\n" +
                        "Access-Control-Allow-Origin: *\r\n" +
                        "Access-Control-Allow-Private-Network: true\r\n" +
                        "Connection: close\r\n\r\n"
                    out.write(closeResp.toByteArray())
                    out.flush()
                }
            } catch (e: Throwable) {
                Log.i(TAG, "PROBE tcp conn ${s.inetAddress?.hostAddress}: ${e.message}")
            } finally {
                runCatching { s.close() }
            }
        }
    }
}
