// Stand-in for Google's org.webrtc Android library, which needs a native engine that can't load
// on the JVM under Robolectric. It is not a WebRTC: there is no video, and the "peer connection"
// is one TCP connection on 127.0.0.1 that carries the data channel, one text message per line.
// It holds only the members RtcHost calls.
package org.webrtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

class EglBase private constructor() {
    val eglBaseContext = Any()
    fun release() = Unit

    companion object {
        fun create() = EglBase()
    }
}

class DefaultVideoEncoderFactory(context: Any, intelVp8: Boolean, h264HighProfile: Boolean)
class DefaultVideoDecoderFactory(context: Any)
class MediaConstraints
class MediaStream
class RtpReceiver
class CapturerObserver

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        fun create(threadName: String, context: Any): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

class VideoSource {
    val capturerObserver = CapturerObserver()
    fun adaptOutputFormat(width: Int, height: Int, fps: Int) = Unit
    fun dispose() = Unit
}

class VideoTrack {
    fun dispose() = Unit
}

class ScreenCapturerAndroid(val permission: Intent, val callback: MediaProjection.Callback) {
    fun initialize(surface: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) = Unit

    // Android 14 reports the captured size as a capture starts.
    fun startCapture(width: Int, height: Int, fps: Int) = callback.onCapturedContentResize(width, height)
    fun changeCaptureFormat(width: Int, height: Int, fps: Int) = Unit
    fun stopCapture() = Unit
    fun dispose() = Unit
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder {
            fun setEnableInternalTracer(enable: Boolean) = this
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(context: Context) = Builder()
        }
    }

    class Builder {
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack()
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)
    fun dispose() = Unit

    companion object {
        fun initialize(options: InitializationOptions) = Unit
        fun builder() = Builder()
    }
}

class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onCreateFailure(message: String)
    fun onSetSuccess()
    fun onSetFailure(message: String)
}

class DataChannel internal constructor(private val peer: PeerConnection) {
    class Init
    class Buffer(val data: ByteBuffer, val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile internal var state = State.CONNECTING
    @Volatile internal var observer: Observer? = null

    fun registerObserver(observer: Observer) { this.observer = observer }
    fun unregisterObserver() { observer = null }
    fun state() = state

    fun send(buffer: Buffer): Boolean {
        val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        return peer.writeLine(String(bytes, Charsets.UTF_8))
    }

    fun close() = peer.close()
    fun dispose() = Unit
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { UNIFIED_PLAN }
    enum class ContinualGatheringPolicy { GATHER_CONTINUALLY }
    enum class SignalingState
    enum class IceGatheringState
    enum class IceConnectionState { CONNECTED, FAILED, DISCONNECTED }
    enum class PeerConnectionState { CONNECTED, FAILED }

    // No server is reached, so the stand-in keeps none of their settings.
    class IceServer private constructor() {
        class Builder {
            fun setUsername(value: String) = this
            fun setPassword(value: String) = this
            fun createIceServer() = IceServer()
        }

        companion object {
            fun builder(urls: List<String>) = Builder()
        }
    }

    class RTCConfiguration(iceServers: List<IceServer>) {
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_CONTINUALLY
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState?)
        fun onIceConnectionChange(state: IceConnectionState?)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?)
        fun onAddStream(stream: MediaStream?)
        fun onRemoveStream(stream: MediaStream?)
        fun onDataChannel(channel: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?)
        fun onConnectionChange(state: PeerConnectionState?)
    }

    private val channel = DataChannel(this)
    @Volatile private var closed = false
    private var listener: ServerSocket? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var writer: PrintWriter? = null

    fun addTrack(track: VideoTrack?, streamIds: List<String>) = Unit
    fun createDataChannel(label: String, init: DataChannel.Init) = channel

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = observer.onCreateSuccess(
        SessionDescription(
            SessionDescription.Type.OFFER,
            "v=0\r\ns=-\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n"
        )
    )

    /** Opens the one listener the supporter connects to and offers it as the only candidate. */
    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        listener = server
        Thread({ serve(server) }, "webrtc-stand-in").apply { isDaemon = true }.start()
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 tcp 1 127.0.0.1 ${server.localPort} typ host"))
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) = observer.onSetSuccess()
    fun addIceCandidate(candidate: IceCandidate) = true

    private fun serve(server: ServerSocket) {
        val connection = runCatching { server.accept() }.getOrNull() ?: return
        runCatching { server.close() }
        socket = connection
        writer = PrintWriter(connection.getOutputStream().writer(Charsets.UTF_8), true)
        if (closed) return
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        channel.state = DataChannel.State.OPEN
        channel.observer?.onStateChange()
        runCatching {
            val reader = BufferedReader(InputStreamReader(connection.getInputStream(), Charsets.UTF_8))
            while (true) {
                val line = reader.readLine() ?: break
                channel.observer?.onMessage(DataChannel.Buffer(ByteBuffer.wrap(line.toByteArray(Charsets.UTF_8)), false))
            }
        }
        if (closed) return
        // The supporter's end went away.
        channel.state = DataChannel.State.CLOSED
        channel.observer?.onStateChange()
        observer.onIceConnectionChange(IceConnectionState.DISCONNECTED)
    }

    internal fun writeLine(text: String): Boolean {
        val out = writer ?: return false
        out.println(text.replace('\n', ' '))
        return !out.checkError()
    }

    fun close() {
        closed = true
        channel.state = DataChannel.State.CLOSED
        runCatching { listener?.close() }
        runCatching { socket?.close() }
    }

    fun dispose() = close()
}
