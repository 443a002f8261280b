package com.mellenix.support

import android.graphics.RectF
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ControlTest : AppHarness() {
    private lateinit var service: MirrorAccessibilityService
    private val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }

    /** What the system does once the person turns the service on in the settings. */
    private fun enableService() {
        service = Robolectric.setupService(MirrorAccessibilityService::class.java)
        service.javaClass.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        shadowOf(service).setRootInActiveWindow(AccessibilityNodeInfo.obtain().also { shadowOf(it).addChild(field) })
    }

    @After
    fun disableService() {
        if (::service.isInitialized) service.onDestroy()
    }

    private fun gestures() = shadowOf(service).gesturesDispatched

    private fun sendInputAndSettle() {
        relay.command("tap 0.5 0.25")
        relay.command("text Merhaba")
        var ticks = 0
        until("the input to settle") { ++ticks > 40 }
    }

    @Test
    fun enablingOpensTheSettingsAndTheServiceRefreshesTheWaitingCode() {
        waitForCode()
        tap("Uzaktan kontrolü etkinleştir")
        ShadowDialog.getLatestDialog().findViewById<android.widget.Button>(android.R.id.button1).performClick()
        until("the settings") { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_ACCESSIBILITY_SETTINGS }
        enableService()
        until("a code offering control") { saw("control true") && code().length == 8 }
        assertTrue(visible("Uzaktan kontrol izni hazır")?.isEnabled == false)
    }

    @Test
    fun allowedControlAppliesTapsAndTextUntilRevoked() {
        enableService()
        joinAndApprove(allow = true, control = true)
        until("control") { sawControl(true) }
        relay.command("tap 0.5 0.25")
        relay.command("text Merhaba")
        until("the input") { gestures().size == 1 && shadowOf(field).performedActionsWithArgs.size == 1 }
        val (width, height) = screenSize(service)
        val bounds = RectF().also { gestures()[0].description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(RectF((width - 1) * 0.5f, (height - 1) * 0.25f, (width - 1) * 0.5f, (height - 1) * 0.25f), bounds)
        val text = shadowOf(field).performedActionsWithArgs[0]
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, text.first)
        assertEquals("Merhaba", text.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        tap("Uzaktan kontrolü kapat")
        until("control off") { sawControl(false) }
        sendInputAndSettle()
        assertEquals(1, gestures().size)
        assertTrue(HostSession.sharing)
    }

    @Test
    fun inputIsIgnoredWithoutTheCheckbox() {
        enableService()
        joinAndApprove(allow = true)
        until("the share") { sawControl(false) }
        sendInputAndSettle()
        assertEquals(0, gestures().size + shadowOf(field).performedActionsWithArgs.size)
    }

    @Test
    fun captureThatIsNotTheWholeDisplayWithdrawsControl() {
        enableService()
        joinAndApprove(allow = true, control = true)
        until("control") { sawControl(true) }
        // The capture now covers less than the display, as when one app window is shared.
        val rtc = HostSession::class.java.getDeclaredField("rtc").apply { isAccessible = true }.get(null)
        val capturer = RtcHost::class.java.getDeclaredField("capturer").apply { isAccessible = true }.get(rtc)
        (capturer as org.webrtc.ScreenCapturerAndroid).callback.onCapturedContentResize(400, 300)
        until("control withdrawn") { sawControl(false) && visible("Uzaktan kontrolü kapat") == null }
        assertTrue(HostSession.sharing && !HostSession.canOfferControl())
    }
}
