/*
 * Relays UDP between local senders and one fixed target, logging counters for diagnosis. The down
 * socket binds an ephemeral port; each new sender gets its own upstream socket with a reader
 * thread, so the target's replies map back to that sender by arrival socket. The down thread, the
 * per-upstream threads and the stats thread share the maps and counters, hence the concurrent
 * types. The stats thread also evicts idle senders. close() sets the flag first, so that the
 * socket errors it causes end the loops quietly.
 */
package com.dorvinor.youtubesync.mirror

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Phone-local userspace UDP relay.
 *
 * Packets arriving on the listen socket are forwarded to the fixed target. Each
 * sender gets its own upstream socket (see [openUp]); replies received on that
 * socket are sent back to the sender through the listen socket. Upstream sockets
 * are capped in number and closed after being idle for a minute.
 */
class UdpProxy(private val listenIp: String, private val targetIp: String, private val targetPort: Int) {
    @Volatile private var closed = false
    private val down = try {
        // Port 0 asks the OS for an ephemeral port; callers learn it through port.
        if (listenIp == "0.0.0.0") DatagramSocket(InetSocketAddress(0))
        else DatagramSocket(InetSocketAddress(InetAddress.getByName(listenIp), 0))
    } catch (e: Throwable) {
        // Bind failure on a specific address falls back to all interfaces rather than failing
        // construction.
        Log.w(TAG, "proxy bind $listenIp failed (${e.message}), using 0.0.0.0")
        DatagramSocket(InetSocketAddress(0))
    }
    private val ups = ConcurrentHashMap<SocketAddress, DatagramSocket>()
    private val target = InetSocketAddress(InetAddress.getByName(targetIp), targetPort)

    // diagnostics
    private val seen = ConcurrentHashMap<SocketAddress, Int>() // per-endpoint ingress count
    private val upLastSeen = ConcurrentHashMap<SocketAddress, Long>() // idle-eviction clock
    private val MAX_UPSTREAMS = 16 // cap proxy sockets + threads a flood of endpoints could hold
    private val cCarIn = AtomicLong(); private val cUpIn = AtomicLong()
    private val cUpErr = AtomicLong(); private val cDownErr = AtomicLong()
    private val typesIn = java.util.concurrent.ConcurrentHashMap<String, Int>()
    private val typesOut = java.util.concurrent.ConcurrentHashMap<String, Int>()

    val port: Int get() = down.localPort

    // Heuristical STUN/RTP/DTLS classifier for the diagnostic counters.
    private fun kind(b: ByteArray, off: Int, len: Int): String {
        if (len < 2) return "short"
        // Example: bytes 0x01 0x01 give t = 0x0101, "stunOk"; a first byte of 0x80 gives 0x80
        // after the 0xc0 mask, "rtp"; a first byte of 22 gives "dtls".
        val t = ((b[off].toInt() and 0xff) shl 8) or (b[off + 1].toInt() and 0xff)
        return when {
            t == 0x0001 -> "stunReq"
            t == 0x0101 -> "stunOk"
            t == 0x0111 -> "stunErr"
            (b[off].toInt() and 0xc0) == 0x80 -> "rtp"
            (b[off].toInt() and 0xff) in 20..63 -> "dtls"
            else -> "x%04x".format(t)
        }
    }

    init {
        Thread({
            val buf = ByteArray(65536)
            while (!closed) {
                try {
                    val pk = DatagramPacket(buf, buf.size)
                    down.receive(pk)
                    // A known sender is always forwarded; a new one only while fewer than
                    // MAX_UPSTREAMS exist. Only this thread inserts into ups, so no concurrent
                    // insert can push past the cap.
                    if (ups.containsKey(pk.socketAddress) || ups.size < MAX_UPSTREAMS) {
                    val car = pk.socketAddress
                    val n = (seen[car] ?: 0) + 1; seen[car] = n
                    // Logs the first three packets and then every 500th per sender.
                    if (n <= 3 || n % 500 == 0) Log.i(TAG, "PROBE udp #$n from $car len=${pk.length}")
                    cCarIn.incrementAndGet(); typesIn.merge(kind(pk.data, pk.offset, pk.length), 1) { a, b -> a + b }
                    // Refreshed on every packet, so a sender stays clear of eviction while it
                    // keeps sending.
                    upLastSeen[car] = System.currentTimeMillis()
                    val up = ups.getOrPut(car) { openUp(car) }
                    try {
                        // Sent from the sender's own upstream socket, so the target replies to
                        // that socket's port and its reader thread knows which sender to return
                        // to.
                        up.send(DatagramPacket(pk.data, pk.offset, pk.length, target))
                    } catch (e: Throwable) {
                        if (cUpErr.incrementAndGet() <= 3) Log.w(TAG, "proxy up send: ${e.message}")
                    }
                    } else {
                        // New sender while the cap is reached: drop the packet, logging
                        // only the first few drops.
                        if (cUpErr.incrementAndGet() <= 3) Log.w(TAG, "proxy full (${MAX_UPSTREAMS} endpoints); dropping packet from ${pk.socketAddress}")
                    }
                } catch (e: Throwable) {
                    // After close(), receive throws; the closed flag keeps that silent and ends
                    // the loop.
                    if (!closed) Log.w(TAG, "proxy down: ${e.message}")
                }
            }
        }, "udpproxy-down").apply { isDaemon = true }.start()
        Log.i(TAG, "proxy $listenIp:$port -> $targetIp:$targetPort")

        Thread({
            var lastSig = -1L
            while (!closed) {
                try { Thread.sleep(3000) } catch (e: InterruptedException) { }
                // Emit only when the ingress/reply counters changed since the last line.
                val sig = cCarIn.get() * 1000003 + cUpIn.get()
                if (sig != lastSig && !closed) {
                    Log.i(TAG, "PROXY $port carIn=${cCarIn.get()} $typesIn | webviewIn=${cUpIn.get()} $typesOut | upErr=${cUpErr.get()} downErr=${cDownErr.get()} ups=${ups.size}")
                    lastSig = sig
                }
                // Close upstream sockets of senders idle for more than 60 s.
                val now = System.currentTimeMillis()
                for (car in upLastSeen.filterValues { now - it > 60_000 }.keys.toList()) {
                    // Closing the socket makes its reader thread's receive throw, ending that
                    // thread.
                    ups.remove(car)?.let { upLastSeen.remove(car); seen.remove(car); runCatching { it.close() }
                        Log.i(TAG, "proxy evicted idle upstream $car") }
                }
            }
        }, "udpproxy-stat").apply { isDaemon = true }.start()
    }

    private fun openUp(car: SocketAddress): DatagramSocket {
        // Ephemeral port, any interface.
        val s = DatagramSocket() // ephemeral port, any interface
        Log.i(TAG, "proxy new car $car via local port ${s.localPort}")
        Thread({
            val buf = ByteArray(65536)
            while (!closed && !s.isClosed) {
                try {
                    val pk = DatagramPacket(buf, buf.size)
                    s.receive(pk)
                    val n = cUpIn.incrementAndGet(); typesOut.merge(kind(pk.data, pk.offset, pk.length), 1) { a, b -> a + b }
                    if (n <= 3) Log.i(TAG, "PROBE reply #$n from ${pk.socketAddress} -> car $car len=${pk.length}")
                    // Replies go out through the down socket so the sender sees them come from the
                    // port it sent to.
                    try { down.send(DatagramPacket(pk.data, pk.offset, pk.length, car)) }
                    catch (e: Throwable) { if (cDownErr.incrementAndGet() <= 3) Log.w(TAG, "proxy down send: ${e.message}") }
                } catch (e: SocketException) {
                    // A SocketException after closing stops the thread; otherwise it is logged and
                    // reading continues.
                    if (!closed && !s.isClosed) Log.w(TAG, "proxy up: ${e.message}") else break
                } catch (e: Throwable) {
                    if (!closed && !s.isClosed) Log.w(TAG, "proxy up: ${e.message}")
                }
            }
        }, "udpproxy-up").apply { isDaemon = true }.start()
        return s
    }

    /**
     * Setting closed before closing sockets makes every thread treat the resulting exceptions as
     * shutdown.
     */
    fun close() {
        closed = true
        runCatching { down.close() }
        ups.values.forEach { runCatching { it.close() } }
    }

    companion object { private const val TAG = "CaptureTest" }
}
