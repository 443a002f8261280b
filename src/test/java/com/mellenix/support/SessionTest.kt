package com.mellenix.support

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTest : AppHarness() {
    @Test
    fun rejectTellsTheSupporterAndKeepsTheCodeWaiting() {
        waitForCode()
        relay.command("join ${code()} Ayşe Destek")
        until("the request") { visible("Bağlantı isteği") != null && visible("Ayşe Destek") != null }
        assertFalse(HostSession.beginPermission("another-request", false))
        HostSession.reject("another-request")
        tap("Reddet")
        until("the rejection") { saw("the request was rejected") && visible("Bağlantı isteği") == null }
        assertEquals(8, code().length)
    }

    @Test
    fun approvedCaptureSharesTheScreenUntilStopped() {
        joinAndApprove(allow = true)
        until("the share") { visible("Ekranınız paylaşılıyor.") != null && sawControl(false) }
        assertTrue(saw("\"type\":\"offer\"") && saw("typ host") && saw("connected to the phone"))
        assertEquals("", code())
        // A share goes on while the app is in the background.
        app.pause().stop().restart().resume()
        assertTrue(HostSession.sharing)
        tap("Oturumu durdur")
        until("the end") { saw("channel closed") && saw("ended") && visible("Yeni kod oluştur") != null }
    }

    @Test
    fun deniedCaptureTellsTheSupporterAndSharesNothing() {
        joinAndApprove(allow = false)
        until("the refusal") { saw("\"type\":\"reject\"") && visible("Bağlantı isteği") == null }
        assertFalse(HostSession.startingCapture || HostSession.sharing || saw("offer"))
        assertEquals(8, code().length)
    }

    @Test
    fun supporterLeavingEndsTheShare() {
        joinAndApprove(allow = true)
        until("the share") { HostSession.sharing }
        relay.command("leave")
        until("the end") { !HostSession.busy && visible("Yeni kod oluştur") != null }
    }
}
