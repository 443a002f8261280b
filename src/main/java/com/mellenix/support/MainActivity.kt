/*
 * Shows the user a support code for the shared HostSession, lets them approve or reject an
 * incoming connection request, and asks the system for screen-capture permission once they
 * approve. A one-second ticker redraws the screen from HostSession state and calls
 * connectIfNeeded, which creates a session only when automatic codes are allowed and
 * CodeRetryPolicy permits another attempt. The companion owner reference points at the most
 * recently created or resumed instance. The ticker, session listener, capture result and teardown
 * act only for that owner, so an older instance left over after recreation cannot drive the
 * session. Approving stores captureRequestId, and onActivityResult hands the result for that id
 * back to HostSession.
 */
package com.mellenix.support

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.time.Instant

class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var code: TextView
    private lateinit var expiry: TextView
    private lateinit var incomingBox: LinearLayout
    private lateinit var incomingName: TextView
    private lateinit var controlOption: CheckBox
    private lateinit var approve: Button
    private lateinit var reject: Button
    private lateinit var copy: Button
    private lateinit var create: Button
    private lateinit var accessibility: Button
    private lateinit var revoke: Button
    private lateinit var stop: Button
    /**
     * Id of the request whose checkbox state was last reset; when the incoming id differs, render
     * unchecks controlOption so an earlier choice never carries over to a new request.
     */
    private var displayedRequest: String? = null
    /**
     * Id of the request the capture dialog was launched for; onActivityResult reads it once and
     * clears it.
     */
    private var captureRequestId: String? = null
    private val ink = Color.rgb(26, 38, 34)
    private val muted = Color.rgb(94, 108, 101)
    private val green = Color.rgb(12, 117, 99)
    private val canvasColor = Color.rgb(245, 246, 242)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Gates automatic session creation; it is reset when a code arrives, when the create button is
     * pressed and when the control capability changes.
     */
    private val retry = CodeRetryPolicy()
    /**
     * True from onResume until onStop; while false, the ticker and connectIfNeeded do nothing.
     */
    private var foreground = false

    /**
     * Reposts itself every 1000 ms until the activity leaves the foreground or stops being the
     * owner; each tick redraws and may start a connection attempt.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!foreground || owner.get() !== this@MainActivity) return
            render()
            connectIfNeeded()
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        owner = WeakReference(this)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Only a fresh launch without a running session requests a code automatically.
        if (savedInstanceState == null && !HostSession.busy) HostSession.allowAutomaticCode()
        buildUi()
        render()
    }

    /**
     * Converts dp to pixels and truncates the result, e.g. 24 at density 2.75 gives 66.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 16f, color: Int = ink): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
        setPadding(0, dp(6), 0, dp(6))
    }

    private fun column(padding: Int = 0): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    private fun button(value: String, primary: Boolean = false): Button = Button(this).apply {
        text = value
        isAllCaps = false
        textSize = 16f
        setTextColor(if (primary) Color.WHITE else green)
        backgroundTintList = ColorStateList.valueOf(if (primary) green else Color.rgb(227, 236, 229))
        minHeight = dp(50)
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
        }
    }

    /**
     * Builds the view tree once in onCreate; render checks that status is initialized because it
     * can be called before this has run.
     */
    private fun buildUi() {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(canvasColor); isFillViewport = true
            // Pad the content for the system bars and the software keyboard.
            setOnApplyWindowInsetsListener { view, insets ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.ime())
                    view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                } else {
                    @Suppress("DEPRECATION")
                    view.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                // Returning the insets unconsumed lets child views still see them.
                insets
            }
        }
        val page = column(24)
        page.addView(text("MelleNix", 30f).apply { setTypeface(typeface, Typeface.BOLD) })
        page.addView(text("Destek kodunuz", 20f))
        page.addView(text("Bu kodu destek veren kişiye söyleyin. Bağlantı isteği geldiğinde bu cihazdan onaylayın.", 15f, muted))
        code = text("", 36f, green).apply {
            setTypeface(Typeface.MONOSPACE, Typeface.BOLD)
            gravity = Gravity.CENTER
            setTextIsSelectable(true)
        }
        page.addView(code)
        expiry = text("", 14f, muted).apply { gravity = Gravity.CENTER }
        page.addView(expiry)
        copy = button("Kodu kopyala").also {
            it.setOnClickListener {
                // An empty code means no session code exists yet, so nothing is copied.
                if (HostSession.code.isNotEmpty()) {
                    val clipboard = getSystemService(ClipboardManager::class.java)
                    clipboard.setPrimaryClip(ClipData.newPlainText("MelleNix destek kodu", HostSession.code))
                    Toast.makeText(this, "Kod kopyalandı", Toast.LENGTH_SHORT).show()
                }
            }
        }
        page.addView(copy)

        status = text("", 16f).apply { accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        page.addView(status)
        create = button("Yeni kod oluştur", true).also {
            // Clears the retry budget, re-enables automatic codes and connects right away instead
            // of waiting for the next tick.
            it.setOnClickListener { retry.reset(); HostSession.allowAutomaticCode(); connectIfNeeded() }
        }
        page.addView(create)
        accessibility = button("Uzaktan kontrolü etkinleştir").also {
            it.setOnClickListener { explainAccessibility() }
        }
        page.addView(accessibility)
        incomingBox = column(16).apply {
            background = GradientDrawable().apply { setColor(Color.rgb(228, 237, 230)); cornerRadius = dp(12).toFloat() }
        }
        incomingBox.addView(text("Bağlantı isteği", 20f))
        incomingName = text("", 16f)
        incomingBox.addView(incomingName)
        incomingBox.addView(text("Bu isim karşı tarafın beyanıdır. Kimliğini bildiğiniz kişilerin isteğini kabul edin.", 14f, muted))
        controlOption = CheckBox(this).apply { text = "Dokunma ve metin girişine de izin ver"; setTextColor(ink); textSize = 15f }
        incomingBox.addView(controlOption)
        approve = button("Paylaşımı başlat", true).also {
            it.setOnClickListener {
                val request = HostSession.incoming
                // If beginPermission refuses the request id, no capture dialog is shown; the
                // checkbox value decides whether control is requested along with sharing.
                if (request != null && HostSession.beginPermission(request.id, controlOption.isChecked)) {
                    captureRequestId = request.id
                    val manager = getSystemService(MediaProjectionManager::class.java)
                    val permissionIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // On Android 14+ request capture of the default display.
                        manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
                    } else {
                        manager.createScreenCaptureIntent()
                    }
                    // Request code 10 is the value onActivityResult matches.
                    @Suppress("DEPRECATION")
                    startActivityForResult(permissionIntent, 10)
                }
            }
        }
        incomingBox.addView(approve)
        reject = button("Reddet").also {
            // Rejects whatever request is current at click time; does nothing when there is none.
            it.setOnClickListener { HostSession.incoming?.id?.let(HostSession::reject) }
        }
        incomingBox.addView(reject)
        page.addView(incomingBox)
        revoke = button("Uzaktan kontrolü kapat").also {
            it.setOnClickListener { HostSession.revokeControl() }
        }
        page.addView(revoke)
        stop = button("Oturumu durdur").also {
            it.setOnClickListener { HostSession.stop() }
        }
        page.addView(stop)
        page.addView(text("v0.2.1-dev · Ekran paylaşımı ses kaydetmez.", 13f, muted))
        scroll.addView(page, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
    }

    /**
     * Copies HostSession state into the views; it is called by the ticker, the session listener
     * and onCreate, so it must stay cheap and idempotent.
     */
    private fun render() {
        if (!::status.isInitialized) return
        val waiting = HostSession.connected || HostSession.connecting
        val busy = waiting || HostSession.sharing || HostSession.startingCapture
        create.isEnabled = !busy
        // Shown only when idle and either automatic codes are off or retries are exhausted; in the
        // exhausted case the label reads "Tekrar dene".
        create.visibility = if (!busy && (!HostSession.autoConnectAllowed || retry.exhausted)) View.VISIBLE else View.GONE
        create.text = if (HostSession.autoConnectAllowed) "Tekrar dene" else "Yeni kod oluştur"
        accessibility.visibility = if (!HostSession.sharing && !HostSession.startingCapture && HostSession.incoming == null) View.VISIBLE else View.GONE
        // Enabled only while the accessibility service is not running.
        accessibility.isEnabled = MirrorAccessibilityService.instance == null
        accessibility.text = if (MirrorAccessibilityService.instance == null) "Uzaktan kontrolü etkinleştir" else "Uzaktan kontrol izni hazır"
        val activeCode = HostSession.code
        // A code has arrived, so the next failure starts with a fresh retry budget.
        if (activeCode.isNotEmpty()) retry.reset()
        // Groups the code in fours, e.g. "12345678" becomes "1234 5678" and "123456789" becomes
        // "1234 5678 9".
        code.text = activeCode.chunked(4).joinToString(" ")
        code.visibility = if (activeCode.isEmpty()) View.GONE else View.VISIBLE
        copy.visibility = code.visibility
        expiry.visibility = code.visibility
        // expiresAt may be epoch milliseconds or an ISO-8601 instant; if it is neither, the expiry
        // text stays empty.
        val expiresAt = HostSession.expiresAt.toLongOrNull()
            ?: runCatching { Instant.parse(HostSession.expiresAt).toEpochMilli() }.getOrNull()
        expiry.text = expiresAt?.let {
            // Remaining time is clamped at zero; 125 seconds left shows "2:05", and a past expiry
            // shows "0:00".
            val seconds = maxOf((it - System.currentTimeMillis()) / 1000, 0L)
            "Kodun kalan süresi: ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
        } ?: ""
        // Skips setting unchanged text, so the polite live region is not fed the same status every
        // second.
        if (status.text.toString() != HostSession.status) status.text = HostSession.status
        val request = HostSession.incoming
        incomingBox.visibility = if (request != null) View.VISIBLE else View.GONE
        incomingName.text = request?.name ?: ""
        // The request id changed (new request, or none), so the previous control choice is
        // cleared.
        if (displayedRequest != request?.id) {
            controlOption.isChecked = false
            displayedRequest = request?.id
        }
        controlOption.isEnabled = HostSession.canOfferControl() && !HostSession.startingCapture
        // Forces the box off whenever control cannot be offered, even if it was ticked before.
        if (!HostSession.canOfferControl()) controlOption.isChecked = false
        approve.isEnabled = !HostSession.startingCapture
        reject.isEnabled = !HostSession.startingCapture
        revoke.visibility = if (HostSession.controlAllowed) View.VISIBLE else View.GONE
        // The label says "Oturumu durdur" once sharing or capture is underway, and "Beklemeyi
        // durdur" while the session is only waiting for the supporter.
        stop.visibility = if (waiting || HostSession.sharing || HostSession.startingCapture) View.VISIBLE else View.GONE
        stop.text = if (HostSession.sharing || HostSession.startingCapture) "Oturumu durdur" else "Beklemeyi durdur"
    }

    /**
     * Runs on every tick; only the owner instance, while in the foreground, may restart or create
     * a session.
     */
    private fun connectIfNeeded() {
        if (owner.get() !== this) return
        if (foreground && HostSession.waitingControlCapabilityChanged()) {
            // The control capability changed while waiting; stop and request a fresh code.
            retry.reset()
            // Stops the waiting session with rearm set, so a new code can be requested under the
            // changed capability.
            HostSession.stop("Kontrol izni güncellendi. Destek kodu yenileniyor…", rearm = true)
        }
        if (!foreground || !HostSession.autoConnectAllowed || HostSession.busy) return
        val now = SystemClock.elapsedRealtime()
        // elapsedRealtime is monotonic, so wall-clock changes do not disturb the retry spacing.
        if (!retry.beginAttempt(now)) return
        // The device name is capped at 60 characters and falls back to a fixed label when the
        // model string is blank.
        val deviceName = Build.MODEL.take(60).ifBlank { "Android cihaz" }
        HostSession.create(this, "https://support-relay.example", deviceName, "")
    }

    /**
     * Opens the system accessibility settings only if the user picks the positive button;
     * dismissing does nothing.
     */
    private fun explainAccessibility() {
        AlertDialog.Builder(this)
            .setTitle("Kontrol izni")
            .setMessage("MelleNix, onayladığınız destek oturumunda dokunma ve kaydırma hareketlerini uygulamak ve seçili yazı alanına metin girmek için erişilebilirlik servisini kullanır. Ekran ağacı veya parola alanları destek personeline gönderilmez.\n\nAyarlar ekranında MelleNix kontrol servisini açın, sonra uygulamaya dönün. Her oturumda kontrol izni ayrıca size sorulur.")
            .setNegativeButton("Şimdi değil", null)
            .setPositiveButton("Ayarlara git") { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .show()
    }

    @Deprecated("Activity API used deliberately for a dependency-light native host")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 10 matches the request code used when launching the capture dialog.
        if (requestCode == 10) {
            // Only the request id bound to the pressed button may proceed.
            val expectedId = captureRequestId
            // Cleared before the owner check, so a result is forwarded at most once, and never
            // with a stale id.
            captureRequestId = null
            if (owner.get() === this && expectedId != null) {
                HostSession.capturePermissionResult(this, expectedId, resultCode == RESULT_OK, data)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The resumed instance becomes the owner, so older instances stop acting on the session.
        owner = WeakReference(this)
        foreground = true
        // The listener re-checks ownership, because a stale instance could still receive a
        // callback.
        HostSession.setListener { if (owner.get() === this) render() }
        // Removing first keeps a single ticker chain running even if onResume repeats.
        main.removeCallbacks(ticker)
        main.post(ticker)
    }

    override fun onStop() {
        super.onStop()
        // Stop the ticker so no new code is requested while in the background.
        foreground = false
        main.removeCallbacks(ticker)
        // A non-owner must not clear the listener that the current owner has installed.
        if (owner.get() !== this) return
        HostSession.setListener(null)
        // Sessions that are sharing or awaiting the capture permission stay alive;
        // only sessions still waiting for the supporter are stopped.
        if (!isChangingConfigurations && !HostSession.sharing && !HostSession.startingCapture && (HostSession.connected || HostSession.connecting)) {
            // Not done during configuration changes, because the recreated instance continues the
            // same session.
            HostSession.stop("Kod uygulamaya döndüğünüzde yenilenecek.", rearm = true)
        }
    }

    override fun onDestroy() {
        main.removeCallbacks(ticker)
        // Only the owner tears down; isFinishing tells a real exit apart from recreation, which
        // must keep the session.
        if (owner.get() === this) {
            owner.clear()
            HostSession.setListener(null)
            // Finishing the activity ends the session.
            if (isFinishing) HostSession.stop()
        }
        super.onDestroy()
    }

    companion object {
        // The most recently resumed instance; only it drives the shared session.
        private var owner: WeakReference<MainActivity?> = WeakReference(null)
    }
}
