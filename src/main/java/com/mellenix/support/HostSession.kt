package com.mellenix.support

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one support session of the process: it outlives activity instances so a share goes on in
 * the background. Every state change runs on the main thread and is followed by the listener;
 * relay calls run on background threads.
 */
object HostSession {
    class Request(val id: String, val name: String)

    var code = ""; private set
    var expiresAt = ""; private set
    var status = ""; private set
    var connecting = false; private set
    var connected = false; private set
    var startingCapture = false; private set
    var sharing = false; private set
    var controlAllowed = false; private set
    var autoConnectAllowed = false; private set
    var incoming: Request? = null; private set
    val busy: Boolean get() = connecting || connected || startingCapture || sharing

    private val main = Handler(Looper.getMainLooper())
    private val outbox = Executors.newSingleThreadExecutor { Thread(it, "MelleNix-outbox").apply { isDaemon = true } }
    private var listener: (() -> Unit)? = null
    private var server = ""
    private var sessionId: String? = null
    private var iceServers = JSONArray()
    private var rtc: RtcHost? = null
    // What the relay was told at create, so a change of the service can be noticed while waiting.
    private var offeredControl = false
    private var controlChosen = false
    // Cleared when the capture stops covering the whole display; input coordinates then no
    // longer match the screen.
    private var fullDisplay = true
    // Raised by every create and stop, so replies for an older session are dropped.
    @Volatile private var generation = 0

    fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    private fun changed() = listener?.invoke()

    fun allowAutomaticCode() {
        autoConnectAllowed = true
    }

    fun canOfferControl(): Boolean = MirrorAccessibilityService.instance != null && fullDisplay

    fun waitingControlCapabilityChanged(): Boolean =
        connected && !startingCapture && !sharing && (MirrorAccessibilityService.instance != null) != offeredControl

    fun create(context: Context, server: String, name: String, key: String) {
        if (busy) return
        // The setting points a run at the relay on this machine.
        val relay = (System.getProperty("mellenix.relay") ?: server).trimEnd('/')
        val session = ++generation
        this.server = relay
        offeredControl = canOfferControl()
        connecting = true
        status = "Destek kodu alınıyor…"
        changed()
        val body = JSONObject().put("name", name).put("control", offeredControl).put("key", key)
        background {
            val reply = runCatching { JSONObject(call("POST", "$relay/api/sessions", body)) }
            onMain(session) {
                connecting = false
                reply.onSuccess {
                    sessionId = it.getString("id")
                    code = it.getString("code")
                    expiresAt = it.optString("expiresAt")
                    iceServers = it.optJSONArray("iceServers") ?: JSONArray()
                    connected = true
                    status = "Destek veren kişinin bağlanması bekleniyor."
                    poll(session, relay, it.getString("id"))
                }.onFailure {
                    status = "Destek sunucusuna ulaşılamadı. İnternet bağlantınızı kontrol edin."
                }
            }
        }
    }

    private fun poll(session: Int, relay: String, id: String) = background {
        while (generation == session) {
            try {
                val events = JSONArray(call("GET", "$relay/api/sessions/$id/events", null))
                onMain(session) { for (index in 0 until events.length()) event(events.getJSONObject(index)) }
            } catch (_: FileNotFoundException) {
                // The relay ended the session or the code expired: a fresh code follows.
                onMain(session) { stop("Kodun süresi doldu. Yeni kod alınıyor…", rearm = true) }
                return@background
            } catch (_: Exception) {
                Thread.sleep(1_000)
            }
        }
    }

    private fun event(event: JSONObject) {
        when (event.optString("type")) {
            "request" -> if (!startingCapture && !sharing) {
                incoming = Request(event.getString("id"), event.optString("name"))
                status = "Bağlantı isteği geldi."
            }
            "signal" -> event.optJSONObject("data")?.let { rtc?.signal(it) }
        }
    }

    fun beginPermission(id: String, control: Boolean): Boolean {
        if (incoming?.id != id || startingCapture) return false
        controlChosen = control && canOfferControl()
        startingCapture = true
        connected = false
        status = "Ekran paylaşımı izni bekleniyor…"
        changed()
        return true
    }

    fun capturePermissionResult(activity: Activity, id: String, granted: Boolean, data: Intent?) {
        if (!startingCapture || incoming?.id != id) return
        if (!granted || data == null) {
            send(JSONObject().put("type", "reject").put("id", id))
            incoming = null
            startingCapture = false
            connected = true
            status = "Ekran paylaşımına izin verilmedi. Kod beklemede."
            changed()
            return
        }
        send(JSONObject().put("type", "accept").put("id", id).put("control", controlChosen))
        val host = RtcHost(
            activity.applicationContext,
            sendSignal = { send(JSONObject().put("type", "signal").put("data", it)) },
            onFailure = { stop(it) },
            onConnected = {
                startingCapture = false
                sharing = true
                incoming = null
                // The code admits one supporter, so it is used up.
                code = ""
                expiresAt = ""
                controlAllowed = controlChosen
                status = if (controlAllowed) "Ekranınız paylaşılıyor; uzaktan kontrol açık." else "Ekranınız paylaşılıyor."
                changed()
            },
            onInput = { from, message ->
                if (from === rtc && controlAllowed) MirrorAccessibilityService.instance?.handleInput(message)
            },
            onCaptureGeometryChanged = { whole ->
                fullDisplay = whole
                if (!whole && (controlChosen || controlAllowed)) revokeControl()
            }
        )
        rtc = host
        status = "Bağlantı kuruluyor…"
        changed()
        host.prepare(data) { host.connect(iceServers, controlChosen) }
    }

    fun reject(id: String) {
        if (incoming?.id != id || startingCapture) return
        send(JSONObject().put("type", "reject").put("id", id))
        incoming = null
        status = "İstek reddedildi. Kod beklemede."
        changed()
    }

    fun revokeControl() {
        controlChosen = false
        controlAllowed = false
        rtc?.updateControl(false)
        if (sharing) status = "Ekranınız paylaşılıyor; uzaktan kontrol kapalı."
        changed()
    }

    fun stop(message: String = "Oturum durduruldu.", rearm: Boolean = false) {
        generation++
        rtc?.close()
        rtc = null
        sessionId?.let { id ->
            val relay = server
            outbox.execute { runCatching { call("DELETE", "$relay/api/sessions/$id", null) } }
        }
        sessionId = null
        code = ""
        expiresAt = ""
        connecting = false
        connected = false
        startingCapture = false
        sharing = false
        controlAllowed = false
        controlChosen = false
        fullDisplay = true
        incoming = null
        autoConnectAllowed = rearm
        status = message
        changed()
    }

    private fun send(message: JSONObject) {
        val id = sessionId ?: return
        val relay = server
        // One thread keeps the supporter's messages in the order they were sent.
        outbox.execute { runCatching { call("POST", "$relay/api/sessions/$id/messages", message) } }
    }

    private fun onMain(session: Int, block: () -> Unit) {
        main.post { if (generation == session) block().also { changed() } }
    }

    private fun background(block: () -> Unit) {
        Thread(block, "MelleNix-relay").apply { isDaemon = true }.start()
    }

    private fun call(method: String, url: String, body: JSONObject?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            // Event requests wait up to 20 s on the relay.
            connection.readTimeout = 30_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            when (val answer = connection.responseCode) {
                404 -> throw FileNotFoundException(url)
                !in 200..299 -> throw IOException("HTTP $answer")
            }
            return connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
