// The start on this machine, a stand-in for the phone (not run by the test suite): it launches
// MainActivity under Robolectric against the relay that -Dmellenix.relay names, prints the screen's
// texts and writes screen.png whenever they change, and takes the person's actions from standard
// input: a button's or the checkbox's label taps it; allow / deny answer the screen-capture dialog;
// enable turns the accessibility service on in the opened settings; home and open leave and
// return; back finishes the app and ends the run.
package device

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import com.mellenix.support.MainActivity
import com.mellenix.support.MirrorAccessibilityService
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    private fun views(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view).filter { it.text.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun label(view: TextView) = when {
        view is CheckBox -> (if (view.isChecked) "[x] " else "[ ] ") + view.text + (if (view.isEnabled) "" else " (kapalı)")
        view is Button -> "[${view.text}]" + (if (view.isEnabled) "" else " (kapalı)")
        else -> view.text.toString()
    }

    @Test
    fun run() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { input.put(it.trim()) }
            input.put("back")
        }.apply { isDaemon = true }.start()
        var last = ""
        var service: MirrorAccessibilityService? = null
        var applied = 0
        var typed = 0
        // The focused text field of the phone's other apps, where the supporter's text goes.
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val activity = app.get()
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val shown = views(activity.window.decorView) + (dialog?.let { views(it.window!!.decorView) } ?: emptyList())
            val screen = shown.joinToString("\n") { label(it) }
            if (screen != last) {
                last = screen
                println("---\n$screen")
                val root = activity.window.decorView
                if (root.width > 0) {
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    File("screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
            service?.let { shadowOf(it).gesturesDispatched }?.drop(applied)?.forEach {
                val bounds = RectF().also { bounds -> it.description().getStroke(0).path.computeBounds(bounds, true) }
                println("Hareket uygulandı: (${bounds.left}, ${bounds.top}) - (${bounds.right}, ${bounds.bottom}) piksel")
                applied++
            }
            shadowOf(field).performedActionsWithArgs.drop(typed).forEach {
                println("Yazı alanı: " + it.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
                typed++
            }
            val line = input.poll(100, TimeUnit.MILLISECONDS) ?: continue
            when (line) {
                "allow", "deny" -> shadowOf(activity).nextStartedActivityForResult?.let {
                    val result = if (line == "allow") Activity.RESULT_OK else Activity.RESULT_CANCELED
                    shadowOf(activity).receiveResult(it.intent, result, Intent())
                } ?: println("No screen-capture dialog is open.")
                "enable" -> if (shadowOf(activity).nextStartedActivity?.action == Settings.ACTION_ACCESSIBILITY_SETTINGS) {
                    // What the system does when the person turns the service on there.
                    service = Robolectric.setupService(MirrorAccessibilityService::class.java).also {
                        it.javaClass.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
                        shadowOf(it).setRootInActiveWindow(AccessibilityNodeInfo.obtain().apply { shadowOf(this).addChild(field) })
                    }
                } else println("The accessibility settings are not open.")
                "home" -> app.pause().stop()
                "open" -> app.restart().resume()
                "back" -> {
                    activity.finish()
                    app.pause().stop().destroy()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    return
                }
                else -> shown.find { it.text.toString() == line && it.isEnabled }?.performClick() ?: println("Nothing to tap: $line")
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            // Robolectric leaves non-daemon threads behind.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
