/*
 * Shares the device screen over WebRTC as the offering side and passes text messages from the
 * remote peer to the app. prepare builds the factory, the screen capturer and the video track.
 * connect then creates the peer connection, adds the track, opens a "control" data channel and
 * sends an offer through sendSignal, and signal applies the remote answer and ICE candidates.
 * Mutable fields are read and written inside tasks on one worker thread, while app callbacks are
 * posted to the main thread and dropped once closed is set. close sets that flag, queues the
 * teardown and shuts the worker down.
 */
package com.mellenix.support

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.Looper
import android.util.Log

import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * sendSignal receives JSON holding either a "description" or a "candidate" object. onFailure
 * receives a user-facing message. onInput receives this host and the raw text of a data channel
 * message. onCaptureGeometryChanged receives true when the captured content matches the full
 * screen size.
 */
class RtcHost(
    private val context: Context,
    private val sendSignal: (JSONObject) -> Unit,
    private val onFailure: (String) -> Unit,
    private val onConnected: () -> Unit,
    private val onInput: (RtcHost, String) -> Unit,
    private val onCaptureGeometryChanged: (Boolean) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread runs queued tasks one at a time and in order, so the fields below need no
     * locks.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "MelleNix-RTC") }
    /**
     * Set once by close and checked before queueing, before running and inside every main-thread
     * post, so nothing reaches the app after close.
     */
    private val closed = AtomicBoolean(false)
    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var source: VideoSource? = null
    private var surface: SurfaceTextureHelper? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var track: VideoTrack? = null
    private var peer: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * The last control permission, sent to the peer by announceControl.
     */
    private var control = false
    private var remoteSet = false
    /**
     * Remote candidates that arrive before the answer is applied wait here, at most 128 of them.
     */
    private val candidates = mutableListOf<IceCandidate>()

    /**
     * Queues block on the worker. Any exception thrown by block, including failed check/require
     * calls, becomes one generic failure message.
     */
    private fun work(block: () -> Unit) {
        if (closed.get()) return
        try {
            executor.execute {
                // close may run between queueing and execution, so the flag is checked again.
                if (closed.get()) return@execute
                runCatching(block).onFailure {
                    if (BuildConfig.DEBUG) Log.w("MelleNixRTC", "RTC operation failed: ${it.javaClass.simpleName}")
                    fail("Görüntü bağlantısı kurulamadı. Yeni oturum başlatın.")
                }
            }
        } catch (_: RejectedExecutionException) {
            // The executor has already been shut down by close().
        }
    }

    /**
     * Only reports the failure and does not tear anything down. The caller is expected to call
     * close.
     */
    private fun fail(message: String) {
        if (BuildConfig.DEBUG) Log.w("MelleNixRTC", message)
        if (!closed.get()) main.post { if (!closed.get()) onFailure(message) }
    }

    /**
     * Must finish before connect, which checks that track exists. permission is the screen-capture
     * result intent, and prepared is posted to the main thread once capture is running.
     */
    fun prepare(permission: Intent, prepared: () -> Unit) = work {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false).createInitializationOptions()
        )
        egl = EglBase.create()
        val baseContext = egl!!.eglBaseContext
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(baseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(baseContext))
            .createPeerConnectionFactory()
        source = factory!!.createVideoSource(true)
        surface = SurfaceTextureHelper.create("MelleNix-Screen", baseContext)
        capturer = ScreenCapturerAndroid(permission, object : MediaProjection.Callback() {
            override fun onStop() = fail("Ekran paylaşımı cihazdan durduruldu.")

            // Runs when the captured area changes size, for example when only a single app is
            // shared, and ignores empty sizes.
            override fun onCapturedContentResize(width: Int, height: Int) {
                if (width <= 0 || height <= 0 || closed.get()) return
                val (screenWidth, screenHeight) = screenSize(context)
                // With a 1080x2400 screen, a resize to 1080x2400 reports true, while any other
                // size reports false.
                val fullDisplay = width == screenWidth && height == screenHeight
                main.post { if (!closed.get()) onCaptureGeometryChanged(fullDisplay) }
                // The capturer fields belong to the worker, so the format change is queued instead
                // of run here.
                work {
                    capturer?.changeCaptureFormat(width, height, 20)
                    adaptVideo(width, height)
                }
            }
        })
        capturer!!.initialize(surface, context, source!!.capturerObserver)
        val (width, height) = screenSize(context)
        // Capture starts at full screen size at 20 frames per second.
        capturer!!.startCapture(width, height, 20)
        adaptVideo(width, height)
        track = factory!!.createVideoTrack("mellenix-screen", source)
        main.post { if (!closed.get()) prepared() }
    }

    /**
     * Scales the longest side down to at most 1280, keeping the aspect ratio and never scaling up,
     * then rounds each side down to an even number of at least 2. For example, 2560x1440 uses
     * scale 0.5 and gives 1280x720, and 801x600 keeps scale 1.0 and gives 800x600.
     */
    private fun adaptVideo(width: Int, height: Int) {
        val scale = (1_280 / maxOf(width, height).toDouble()).coerceAtMost(1.0)
        val outputWidth = (width * scale).toInt().coerceAtLeast(2).let { it - (it % 2) }
        val outputHeight = (height * scale).toInt().coerceAtLeast(2).let { it - (it % 2) }
        source?.adaptOutputFormat(outputWidth, outputHeight, 20)
    }

    fun connect(iceServers: JSONArray, allowControl: Boolean) = work {
        // Fails, through work, if prepare has not finished or a peer already exists.
        check(peer == null && track != null)
        control = allowControl
        // Entries that are not objects or have no usable urls are skipped. urls may be one string
        // or an array, and blank array items are dropped. A missing username or credential becomes
        // an empty string.
        val configuredServers = (0 until iceServers.length()).mapNotNull { index ->
            val server = iceServers.optJSONObject(index) ?: return@mapNotNull null
            val urls = when (val value = server.opt("urls")) {
                is String -> listOf(value)
                is JSONArray -> (0 until value.length()).mapNotNull { value.optString(it).takeIf(String::isNotBlank) }
                else -> emptyList()
            }
            if (urls.isEmpty()) null else PeerConnection.IceServer.builder(urls)
                .setUsername(server.optString("username"))
                .setPassword(server.optString("credential")).createIceServer()
        }
        val config = PeerConnection.RTCConfiguration(configuredServers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // Local candidates keep being gathered and sent as the network changes.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        peer = checkNotNull(factory!!.createPeerConnection(config, object : PeerConnection.Observer {
            override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                if (BuildConfig.DEBUG) Log.d("MelleNixRTC", "ICE $state")
                // A disconnect is treated as fatal just like a failure, so there is no in-place
                // recovery.
                if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.DISCONNECTED
                ) fail("Cihazlar arasındaki bağlantı kesildi. Yeniden destek kodu oluşturun.")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
            // Each local candidate goes to the peer as {"candidate": {candidate, sdpMid,
            // sdpMLineIndex}}.
            override fun onIceCandidate(candidate: IceCandidate) {
                main.post {
                    if (!closed.get()) {
                        sendSignal(JSONObject().put("candidate", JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex)))
                    }
                }
            }
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
            override fun onAddStream(stream: MediaStream?) = Unit
            override fun onRemoveStream(stream: MediaStream?) = Unit
            // Channels opened by the remote side are closed at once. Only the local "control"
            // channel is used.
            override fun onDataChannel(channel: DataChannel?) {
                channel?.close()
                channel?.dispose()
            }
            override fun onRenegotiationNeeded() = Unit
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) = Unit
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
                if (BuildConfig.DEBUG) Log.d("MelleNixRTC", "Peer $state")
                if (state == PeerConnection.PeerConnectionState.CONNECTED) main.post {
                    if (!closed.get()) onConnected()
                }
                if (state == PeerConnection.PeerConnectionState.FAILED) {
                    fail("Doğrudan bağlantı kurulamadı. Sunucunun TURN ayarını kontrol edin.")
                }
            }
        })) { "Peer creation failed" }
        peer!!.addTrack(track, listOf("mellenix"))
        // The channel is created before createOffer so that the offer includes the data section.
        channel = peer!!.createDataChannel("control", DataChannel.Init())
        channel!!.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit
            // Queued to the worker because it reads the channel field. OPEN sends the current
            // capabilities, and CLOSED ends the session.
            override fun onStateChange() = work {
                when (channel?.state()) {
                    DataChannel.State.OPEN -> announceControl()
                    DataChannel.State.CLOSED -> fail("Kontrol kanalı kapandı.")
                    else -> Unit
                }
            }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Binary frames, frames over 16384 bytes and frames arriving after close are
                // dropped. Text is decoded as UTF-8 and handed to onInput on the main thread.
                if (buffer.binary || closed.get() || buffer.data.remaining() > 16_384) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val message = String(bytes, Charsets.UTF_8)
                main.post { if (!closed.get()) onInput(this@RtcHost, message) }
            }
        })
        // After the offer is created, it is set as the local description on the worker. It is sent
        // through sendSignal only after that step succeeds.
        peer!!.createOffer(object : DescriptionObserver() {
            override fun onCreateSuccess(description: SessionDescription) {
                if (BuildConfig.DEBUG) Log.d("MelleNixRTC", "Offer created")
                work {
                    peer?.setLocalDescription(object : DescriptionObserver() {
                        override fun onSetSuccess() {
                            main.post {
                                if (!closed.get()) {
                                    sendSignal(JSONObject().put("description", JSONObject()
                                        .put("type", "offer").put("sdp", description.description)))
                                }
                            }
                        }
                    }, description)
                }
            }
        }, MediaConstraints())
    }

    /**
     * A message may carry a description, a candidate or both. The description must be an answer,
     * may be applied only once and may hold at most 131072 characters of SDP. Any violation throws
     * and becomes the generic failure.
     */
    fun signal(data: JSONObject) = work {
        data.optJSONObject("description")?.let { value ->
            check(!remoteSet && value.getString("type") == "answer")
            require(value.getString("sdp").length <= 131_072)
            peer?.setRemoteDescription(object : DescriptionObserver() {
                // Candidates received before this point are added in arrival order once the answer
                // is in place.
                override fun onSetSuccess() = work {
                    if (BuildConfig.DEBUG) Log.d("MelleNixRTC", "Remote answer set")
                    remoteSet = true
                    candidates.forEach { candidate -> peer?.addIceCandidate(candidate) }
                    candidates.clear()
                }
            }, SessionDescription(SessionDescription.Type.ANSWER, value.getString("sdp")))
        }
        // A missing sdpMid defaults to "0" and a missing index to 0. The candidate string itself
        // is required.
        data.optJSONObject("candidate")?.let { value ->
            val candidate = IceCandidate(
                value.optString("sdpMid", "0"),
                value.optInt("sdpMLineIndex", 0),
                value.getString("candidate")
            )
            if (remoteSet) peer?.addIceCandidate(candidate)
            else {
                // A 129th buffered candidate throws and ends the session through work.
                require(candidates.size < 128)
                candidates.add(candidate)
            }
        }
    }

    /**
     * Stores the new permission and announces it at once if the channel is open.
     */
    fun updateControl(allowed: Boolean) = work {
        control = allowed
        announceControl()
    }

    /**
     * Does nothing until the channel is open. The OPEN transition then sends the payload, for
     * example {"type":"capabilities","control":true}.
     */
    private fun announceControl() {
        if (channel?.state() != DataChannel.State.OPEN) return
        val payload = JSONObject().put("type", "capabilities").put("control", control).toString()
        channel?.send(
            DataChannel.Buffer(
                ByteBuffer.wrap(payload.toByteArray(Charsets.UTF_8)),
                false
            )
        )
    }

    /**
     * compareAndSet makes repeat calls no-ops. Tasks already queued skip their work because closed
     * is now set, but this teardown task runs regardless. shutdown lets it finish and rejects new
     * tasks.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        executor.execute {
            channel?.unregisterObserver()
            channel?.close()
            channel?.dispose()
            peer?.close()
            peer?.dispose()
            // runCatching keeps a throw from stopCapture from skipping the disposals that follow.
            runCatching { capturer?.stopCapture() }
            capturer?.dispose()
            track?.dispose()
            source?.dispose()
            surface?.dispose()
            // The factory and EGL context are released last, after every object created from them.
            factory?.dispose()
            egl?.release()
            candidates.clear()
        }
        executor.shutdown()
    }

    /**
     * Successes do nothing by default, and every create or set failure is turned into a user
     * message. It is subclassed for the offer, the local description and the remote answer.
     */
    private open inner class DescriptionObserver : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) = Unit
        override fun onCreateFailure(message: String) = fail("WebRTC teklifi oluşturulamadı.")
        override fun onSetSuccess() = Unit
        override fun onSetFailure(message: String) = fail("WebRTC görüşmesi tamamlanamadı.")
    }
}
