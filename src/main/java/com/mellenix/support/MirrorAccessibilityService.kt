package com.mellenix.support

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.json.JSONObject

/** The full display's size in pixels: the size the capture is made at and input is mapped to. */
fun screenSize(context: Context): Pair<Int, Int> {
    val windows = context.getSystemService(WindowManager::class.java)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val bounds = windows.maximumWindowMetrics.bounds
        return Pair(bounds.width(), bounds.height())
    }
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    windows.defaultDisplay.getRealMetrics(metrics)
    return Pair(metrics.widthPixels, metrics.heightPixels)
}

/**
 * Applies the supporter's taps, swipes and text that HostSession hands it while control is
 * allowed. It reads nothing else of the screen and sends nothing back.
 */
class MirrorAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    /** One input message; coordinates are fractions 0..1 of the shared screen. */
    fun handleInput(message: String) = runCatching {
        // A malformed message from the other side is dropped rather than crashing the app.
        val input = JSONObject(message)
        val (width, height) = screenSize(this)
        fun x(name: String) = (input.getDouble(name).coerceIn(0.0, 1.0) * (width - 1)).toFloat()
        fun y(name: String) = (input.getDouble(name).coerceIn(0.0, 1.0) * (height - 1)).toFloat()
        when (input.getString("type")) {
            "tap" -> gesture(Path().apply { moveTo(x("x"), y("y")) }, 50)
            "swipe" -> gesture(Path().apply { moveTo(x("x"), y("y")); lineTo(x("toX"), y("toY")) }, 300)
            "text" -> {
                val field = focusedField(rootInActiveWindow)
                if (field != null) {
                    val arguments = Bundle().apply {
                        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, input.getString("text"))
                    }
                    field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
                }
            }
        }
    }

    private fun focusedField(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? = when {
        node == null -> null
        node.isFocused && node.isEditable -> node
        else -> (0 until node.childCount).firstNotNullOfOrNull { focusedField(node.getChild(it)) }
    }

    private fun gesture(path: Path, duration: Long) {
        val stroke = GestureDescription.StrokeDescription(path, 0, duration)
        dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), null, null)
    }

    companion object {
        // Set while the system has the service connected; null otherwise.
        @Volatile
        var instance: MirrorAccessibilityService? = null
            private set
    }
}
