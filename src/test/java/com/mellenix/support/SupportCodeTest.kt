package com.mellenix.support

import android.content.ClipboardManager
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class SupportCodeTest : AppHarness() {
    @Test
    fun launchShowsTheRelaysCodeCountingDown() {
        waitForCode()
        assertTrue(saw("code ${code()} for "))
        assertTrue(screen().toString(), visible("Destek veren kişinin bağlanması bekleniyor.") != null)
        val left = screen().single { it.matches(Regex("Kodun kalan süresi: (10:00|9:5\\d)")) }
        until("the countdown") { visible(left) == null }
    }

    @Test
    fun unreachableRelayRetriesWithGrowingWaitsThenOffersTryAgain() {
        HostSession.stop()
        val closed = ServerSocket(0).use { it.localPort }
        System.setProperty("mellenix.relay", "http://127.0.0.1:$closed")
        tap("Yeni kod oluştur")
        until("the relay failure") { visible("Destek sunucusuna ulaşılamadı. İnternet bağlantınızı kontrol edin.") != null }
        until("giving up", Duration.ofSeconds(1)) { visible("Tekrar dene") != null }
        System.setProperty("mellenix.relay", "http://127.0.0.1:${relay.port()}")
        tap("Tekrar dene")
        waitForCode()
    }

    @Test
    fun retryPolicyWaitsLongerEachTimeAndGivesUp() {
        val policy = CodeRetryPolicy()
        assertTrue(policy.beginAttempt(0))
        assertFalse(policy.beginAttempt(1_999))
        assertTrue(policy.beginAttempt(2_000))
        assertFalse(policy.beginAttempt(5_999))
        assertTrue(policy.beginAttempt(6_000))
        assertTrue(policy.beginAttempt(14_000))
        assertTrue(policy.beginAttempt(30_000))
        assertTrue(policy.exhausted)
        assertFalse(policy.beginAttempt(1_000_000))
        policy.reset()
        assertTrue(policy.beginAttempt(1_000_001))
    }

    @Test
    fun stopWaitingEndsTheRelaySessionAndANewCodeComesOnDemand() {
        waitForCode()
        val first = code()
        tap("Beklemeyi durdur")
        until("the session end") { saw("session $first ended") && visible("Yeni kod oluştur") != null }
        tap("Yeni kod oluştur")
        waitForCode()
        assertNotEquals(first, code())
    }

    @Test
    fun copyPutsTheCodeInTheClipboard() {
        waitForCode()
        tap("Kodu kopyala")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(code(), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Kod kopyalandı", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredCodeIsReplacedByAFreshOne() {
        HostSession.stop()
        relay.close()
        useRelay(1_500)
        tap("Yeni kod oluştur")
        waitForCode()
        val first = code()
        until("a fresh code") { code().length == 8 && code() != first }
    }

    @Test
    fun homeStopsTheWaitReturnRefreshesAndFinishingEnds() {
        waitForCode()
        val first = code()
        app.pause().stop()
        assertEquals("Kod uygulamaya döndüğünüzde yenilenecek.", HostSession.status)
        until("the session end") { saw("session $first ended") }
        app.restart().resume()
        until("a fresh code") { code().length == 8 && code() != first }
        val second = code()
        activity.finish()
        app.pause().stop().destroy()
        assertFalse(HostSession.busy)
        until("the session end") { saw("session $second ended") }
    }
}
