package com.dorvinor.youtubesync.mirror

// NTP (1900) to Unix (1970) epoch delta, ms.
const val NTP_EPOCH_OFFSET_MS = 2_208_988_800_000L

private const val ABS_CAPTURE_TIME =
    "http://www.webrtc.org/experiments/rtp-hdrext/abs-capture-time"

// Adds the abs-capture-time header extension at the first free extmap id (1-14),
// unless the SDP already carries it.
fun addAbsCaptureTime(sdp: String): String {
    if (sdp.contains(ABS_CAPTURE_TIME)) return sdp
    val used = Regex("""a=extmap:(\d+)""").findAll(sdp).map { it.groupValues[1].toInt() }.toSet()
    val id = (1..14).firstOrNull { it !in used } ?: return sdp
    val match = Regex("").find(sdp) ?: return sdp
    val i = match.range.last + 1
    // SDP lines end in CRLF.
    return sdp.substring(0, i) +
        "a=extmap:$id $ABS_CAPTURE_TIME\r\n" +
        sdp.substring(i)
}

// Sync message carrying the rate, the clock and the rounded NTP time.
fun avSyncMessage(rate: Int, clock: Int, atNtpMs: Double): String =
    "" + rate + ",\"clock\":" + clock + "" + Math.round(atNtpMs) + "}"
