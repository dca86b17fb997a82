/*
 * The licence gate (SolriBex), and the rules it rests on: the listener's dedupe and the
 * parsing of the native status text. The licence stand-in always refuses, and so does the licence
 * server stand-in that its refreshes reach.
 */
package ai.solribex.core

import ai.solribex.stubs.LicenceServer
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** SolriBex is process-wide: leave no listener behind for the next test. */
    @After
    fun clearListener() = SolriBex.setLicenseErrorListener(null)

    @Test
    fun `init refuses the licence, refreshes reach the server and the listener hears it once`() {
        val heard = mutableListOf<LicenseStatus>()
        var onMain = true
        SolriBex.setLicenseErrorListener {
            heard += it
            onMain = onMain && Looper.myLooper() == Looper.getMainLooper()
        }
        val server = LicenceServer()
        System.setProperty("solribex.licenseServer", server.url())
        val status = try {
            val status = SolriBex.init(RuntimeEnvironment.getApplication(), "  host-licence  ")
            assertFalse(status.usable)
            assertTrue(heard.isEmpty()) // delivery is posted, not immediate
            SolriBex.refreshLicenseAsync()
            SolriBex.refreshLeaseAsync()
            // The forced refreshes, beside the scheduled ones that init starts.
            val forced = listOf("GET /license?force=true ", """POST /lease {"force":true}""")
            val deadline = System.nanoTime() + 20_000_000_000L
            while (!server.requests().containsAll(forced) && System.nanoTime() < deadline) Thread.sleep(20)
            assertTrue("${server.requests()}", server.requests().containsAll(forced))
            assertFalse(SolriBex.licenseStatus().usable) // refused by the server too
            status
        } finally {
            System.clearProperty("solribex.licenseServer")
            server.close()
        }
        idle()
        // Compared by code: a status read before init may already have been the same failure.
        assertEquals(listOf(status.code), heard.map { it.code })
        assertTrue(onMain)

        // The same failure again is not repeated.
        assertEquals(status.code, SolriBex.licenseStatus().code)
        idle()
        assertEquals(1, heard.size)
    }

    @Test
    fun `an unchanged failure is reported once per listener and to the current listener only`() {
        SolriBex.init(RuntimeEnvironment.getApplication(), "host-licence")
        val first = mutableListOf<LicenseStatus>()
        val second = mutableListOf<LicenseStatus>()

        // Replaced before delivery: only the new listener hears it.
        SolriBex.setLicenseErrorListener { first += it }
        SolriBex.setLicenseErrorListener { second += it }
        idle()
        assertEquals(0, first.size)
        assertEquals(1, second.size)

        // A new listener hears the same failure again; one that throws does not break the looper.
        SolriBex.setLicenseErrorListener { first += it; error("listener failure") }
        idle()
        assertEquals(1, first.size)
        assertFalse(first.single().usable)
    }

    @Test
    fun `status text that cannot be read parses as MALFORMED`() {
        for (text in listOf("", "not json", "[]", "{}", """{"code":"GRANTED"}""", """{"code":null}""")) {
            val status = LicenseStatus.parse(text)
            assertEquals(text, LicenseCode.MALFORMED, status.code)
            assertEquals(text, "malformed_status", status.reason)
            assertFalse(status.usable)
        }
        val read = LicenseStatus.parse(
            """{"code":"VALID","expiresAt":7,"features":["a","b"],"licenseId":"L1","revision":3,"reason":"ok"}""",
        )
        assertEquals(LicenseStatus(LicenseCode.VALID, 7, setOf("a", "b"), "L1", 3, "ok"), read)
        assertTrue(read.usable)
    }
}
