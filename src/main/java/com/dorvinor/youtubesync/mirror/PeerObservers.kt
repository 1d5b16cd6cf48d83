package com.dorvinor.youtubesync.mirror

import android.util.Log
import java.nio.ByteBuffer
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private const val OBS_TAG = "CaptureTest"

/** One car's PeerConnection events: local candidates go to the car (and, with cfg.direct,
 *  through local UDP proxies too); a connected PC marks the entry alive. [pcRef] and
 *  [entryRef] are filled once createPc has built them. */
internal class PeerObserver(
  private val pcRef: Array<PeerConnection?>,
  private val entryRef: Array<NativeStreamer.CarEntry?>,
  private val ns: NativeStreamer,
  private val id: String) : PeerConnection.Observer {

  override fun onIceCandidate(c: IceCandidate) {
    val e = entryRef[0]
    if (e?.closed == true) return
    ns.sendIce(id, JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
    if (ns.cfg.direct && e != null)
      ns.onCtl("direct $id") { if (!e.closed) ns.buildDirectCandidates(c.sdp, e, c.sdpMid, c.sdpMLineIndex) }
  }

  override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
    Log.i(OBS_TAG, "ns pc $id $s")
    val e = entryRef[0] ?: return
    if (s == PeerConnection.PeerConnectionState.CONNECTED) { e.connectedOnce = true; e.lastAliveMs = System.currentTimeMillis() }
  }

  override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
    Log.i(OBS_TAG, "ns ice $id $s pc=${pcRef[0]?.connectionState()}")
  }

  override fun onSignalingChange(s: PeerConnection.SignalingState) {}
  override fun onIceConnectionReceivingChange(receiving: Boolean) {}
  override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
  override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
  override fun onAddStream(s: MediaStream) {}
  override fun onRemoveStream(s: MediaStream) {}
  override fun onDataChannel(dc: DataChannel) {}
  override fun onRenegotiationNeeded() {}
}

/** The offer for one car: addAbsCaptureTime applied, set as the local description on `ctl`,
 *  then sent as `{type:"offer", to, sdp}` and the sender parameters applied. */
internal class OfferSdpObserver(
  private val entryRef: Array<NativeStreamer.CarEntry?>,
  private val id: String,
  private val pc: PeerConnection,
  private val ns: NativeStreamer) : SdpObserver {
  @Volatile private var offer: SessionDescription? = null

  override fun onCreateSuccess(sdp: SessionDescription) {
    val o = SessionDescription(sdp.type, addAbsCaptureTime(sdp.description))
    offer = o
    ns.onCtl("set-local $id") { if (entryRef[0]?.closed != true) pc.setLocalDescription(this, o) }
  }

  override fun onSetSuccess() {
    val o = offer ?: return
    if (entryRef[0]?.closed == true) return
    ns.send(JSONObject().put("type", "offer").put("to", id).put("sdp", o.description))
    ns.onCtl("bitrate $id") { ns.applyBitrateParams(pc) }
  }

  override fun onCreateFailure(error: String?) { Log.e(OBS_TAG, "ns createOffer failed for $id: $error") }
  override fun onSetFailure(error: String?) { Log.e(OBS_TAG, "ns setLocalDescription failed for $id: $error") }
}

/** Logs how the car's answer was taken. */
internal class AnswerSdpObserver(private val e: NativeStreamer.CarEntry, private val from: String) : SdpObserver {
  override fun onSetSuccess() { Log.i(OBS_TAG, "ns answer applied for $from") }
  override fun onSetFailure(error: String?) { Log.e(OBS_TAG, "ns setRemoteDescription failed for $from (closed=${e.closed}): $error") }
  override fun onCreateSuccess(sdp: SessionDescription?) {}
  override fun onCreateFailure(error: String?) {}
}

/** The car's "input" channel: on open it gets the latest DOM snapshot, then a status message.
 *  Car messages by `t`: "beat" {here} -> ns.onPresence, "audio" {opus} -> ns.setCarOpus, "mode" {watch} -> ns.setMode, "view" {mode} -> ns.setPlayerView + InputInjector, any other -> InputInjector. */
internal class DataChannelObserver(
  private val entryRef: Array<NativeStreamer.CarEntry?>,
  private val id: String,
  private val dc: DataChannel,
  private val ns: NativeStreamer) : DataChannel.Observer {

  override fun onBufferedAmountChange(previousAmount: Long) {}

  override fun onStateChange() {
    val e = entryRef[0] ?: return
    if (e.closed || dc.state() != DataChannel.State.OPEN) return
    e.connectedOnce = true; e.lastAliveMs = System.currentTimeMillis()
    Log.i(OBS_TAG, "ns input channel open for $id")
    val status = JSONObject().put("t", "status").put("width", ns.cfg.width).put("height", ns.cfg.height)
      .put("fps", ns.cfg.fps).toString().toByteArray(Charsets.UTF_8)
    ns.onCtl("dc-open $id") {
      // Under the channel's lock, as sendDom holds it while it sends a snapshot's chunks.
      synchronized(dc) { if (!e.closed) {
        ns.lastDomChunks?.forEach { dc.send(DataChannel.Buffer(ByteBuffer.wrap(it), true)) }
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(status), false))
      } }
    }
  }

  override fun onMessage(b: DataChannel.Buffer) {
    entryRef[0]?.lastAliveMs = System.currentTimeMillis()
    if (b.binary) return
    val s = ByteArray(b.data.remaining()).also { b.data.get(it) }.toString(Charsets.UTF_8)
    val o = try { JSONObject(s) } catch (_: Exception) { null }
    when (o?.optString("t")) {
      "beat" -> ns.onPresence?.invoke(id, o.optBoolean("here", true))
      "audio" -> ns.setCarOpus(id, o.optBoolean("opus"))
      "mode" -> ns.setMode(o.optBoolean("watch"))
      "view" -> { ns.setPlayerView(o.optString("mode") == "player"); InputInjector.handle(s) }
      else -> InputInjector.handle(s)
    }
  }
}
