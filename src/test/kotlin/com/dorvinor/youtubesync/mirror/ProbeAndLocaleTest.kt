/*
 * Starts TcpProbe and UdpProxy on the loopback address and talks to them with plain sockets. Other
 * tests swap the default Locale and the package name to check YtLocale's query and header strings,
 * and hand addAbsCaptureTime SDP it must leave unchanged. Each test closes its server or restores
 * the locale in finally, so later tests find no bound port and no foreign locale.
 */
package com.dorvinor.youtubesync.mirror

import android.content.ContextWrapper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** TcpProbe, UdpProxy, YtLocale and AvSync's SDP rule. */
@RunWith(RobolectricTestRunner::class)
class ProbeAndLocaleTest {
    private val loopback = InetAddress.getLoopbackAddress()

    /**
     * ask writes a request line and an empty line, then reads until the probe closes the
     * connection. GET must show the loopback address, OPTIONS must allow private-network access,
     * and POST gets 405.
     */
    @Test fun tcpProbeAnswersGetAndThePreflightAndRefusesTheRest() {
        val probe = TcpProbe(18765)
        fun ask(line: String) = Socket(loopback, 18765).use {
            it.getOutputStream().write("$line\r\n\r\n".toByteArray())
            it.getInputStream().bufferedReader().readText()
        }
        try {
            val page = ask("GET / HTTP/1.1")
            assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("phone reached directly (${loopback.hostAddress})"))
            val preflight = ask("OPTIONS / HTTP/1.1")
            assertTrue(preflight.startsWith("HTTP/1.1 204") && preflight.contains("Access-Control-Allow-Private-Network: true"))
            assertTrue(ask("POST / HTTP/1.1").startsWith("HTTP/1.1 405"))
        } finally {
            probe.close()
        }
    }

    @Test fun udpProxyRelaysEachSenderAndKeepsKnownOnesWhenFull() {
        // Receives what the proxy relays; the 3 s timeout makes a lost datagram fail the test
        // rather than hang it.
        val target = DatagramSocket(0, loopback).apply { soTimeout = 3000 }
        val proxy = UdpProxy(loopback.hostAddress!!, loopback.hostAddress!!, target.localPort)
        val at = InetSocketAddress(loopback, proxy.port)
        fun DatagramSocket.say(s: String) = send(DatagramPacket(s.toByteArray(), s.length, at))
        fun DatagramSocket.hear(): DatagramPacket = DatagramPacket(ByteArray(64), 64).also { receive(it) }
        try {
            val car = DatagramSocket().apply { soTimeout = 3000 }
            car.say("hello")
            val got = target.hear()
            assertEquals("hello", String(got.data, 0, got.length))
            // Replying to the address the datagram came from must reach the car, coming from the
            // proxy's own port.
            target.send(DatagramPacket("back".toByteArray(), 4, got.socketAddress))
            val reply = car.hear()
            assertEquals("back" to proxy.port, String(reply.data, 0, reply.length) to reply.port)

            // Fifteen more senders bring the table to 16 with car. The seventeenth new sender is
            // not relayed, since the next datagram the target hears is car's "again".
            repeat(15) { DatagramSocket().say("other"); target.hear() }
            DatagramSocket().say("seventeenth")
            car.say("again")
            val next = target.hear()
            assertEquals("again", String(next.data, 0, next.length))
        } finally {
            proxy.close()
        }
    }

    @Test fun ytLocaleIsGermanForTheGermanAppElseEnglishWithTheDeviceRegion() {
        val app = RuntimeEnvironment.getApplication()
        val before = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRANCE)
            // A French default locale gives English with region FR.
            assertEquals("hl=en&gl=FR", YtLocale.query(app))
            assertEquals("en-FR,en;q=0.9", YtLocale.acceptLanguage(app))
            Locale.setDefault(Locale("es", "419"))
            // A numeric region such as 419 gives gl US.
            assertEquals("US", YtLocale.gl(app))
            // Only the package name changes here, and with it the language becomes German and the
            // region DE, whatever the default locale.
            val german = object : ContextWrapper(app) { override fun getPackageName() = "com.dorvinor.youtubesync" }
            assertEquals("hl=de&gl=DE", YtLocale.query(german))
            assertEquals("de-DE,de;q=0.9,en;q=0.8", YtLocale.acceptLanguage(german))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test fun absCaptureTimeIsNotAddedTwiceNorWithoutAFreeExtmapId() {
        val carrying = "v=0\r\na=extmap:3 http://www.webrtc.org/experiments/rtp-hdrext/abs-capture-time\r\n"
        // SDP that already carries the extension comes back unchanged.
        assertEquals(carrying, addAbsCaptureTime(carrying))
        // Extmap ids 1 to 14 are all taken, so no id is free and the SDP stays as it is.
        val full = "v=0\r\n" + (1..14).joinToString("") { "a=extmap:$it urn:x-$it\r\n" }
        assertEquals(full, addAbsCaptureTime(full))
    }
}
