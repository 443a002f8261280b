package com.mellenix.support

import android.app.Activity
import relay.Relay
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs MainActivity against the relay stand-in on a free port, as the program joins them. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    lateinit var relay: Relay
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()

    @Before
    fun launch() {
        useRelay(600_000)
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun useRelay(lifetime: Long) {
        relay = Relay(0, lifetime)
        System.setProperty("mellenix.relay", "http://127.0.0.1:${relay.port()}")
    }

    @After
    fun end() {
        HostSession.stop()
        relay.close()
    }

    /** Lets the main looper and the clock run until [done], for at most ten real seconds. */
    fun until(what: String, step: Duration = Duration.ofMillis(50), done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            check(System.nanoTime() < deadline) { "timed out waiting for $what; screen: ${screen()}" }
            shadowOf(Looper.getMainLooper()).idleFor(step)
            Thread.sleep(20)
        }
    }

    fun shown(): List<TextView> = views(activity.window.decorView)
    private fun views(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> emptyList()
    }
    fun screen() = shown().map { it.text.toString() }
    fun visible(label: String) = shown().find { it.text.toString() == label }
    fun tap(label: String) = checkNotNull(visible(label)) { "no $label in ${screen()}" }.performClick()
    fun saw(fragment: String) = relay.printed.toList().any { fragment in it }
    fun sawControl(allowed: Boolean) = saw("channel: {\"type\":\"capabilities\",\"control\":$allowed}")
    fun code(): String = HostSession.code

    fun waitForCode() = until("a code") { code().length == 8 && visible("${code().take(4)} ${code().drop(4)}") != null }

    /** The supporter joins with the shown code and the person approves; [allow] answers the capture dialog. */
    fun joinAndApprove(allow: Boolean, control: Boolean = false) {
        waitForCode()
        relay.command("join ${code()} Ayşe Destek")
        until("the request") { visible("Ayşe Destek") != null }
        if (control) tap("Dokunma ve metin girişine de izin ver")
        tap("Paylaşımı başlat")
        val dialog = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(dialog.intent, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
    }
}
