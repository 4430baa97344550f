/*
 * Tests UpdateChecker.check against endpoints passed through the evvavel.update.endpoints system
 * property as a comma-joined list, in order. The endpoints are the stub server at Stubs.updateUrl
 * and a local port where nothing listens. Each test goes through checkAgainst, which sets the
 * property and blocks on the suspend check. reset clears the property after every test so it
 * doesn't carry into the next one.
 */
package ai.evvavel.android.agent

import ai.evvavel.android.Stubs
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateCheckerTest {
    /** An address where nothing listens. */
    private val down = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    /**
     * current must be passed by name because it follows the vararg.
     */
    private fun checkAgainst(vararg endpoints: String, current: String) = runBlocking {
        System.setProperty("evvavel.update.endpoints", endpoints.joinToString(","))
        UpdateChecker.check(current)
    }

    @After
    fun reset() {
        System.clearProperty("evvavel.update.endpoints")
    }

    @Test
    fun newerReleaseIsOfferedWithItsDownloadUrlResolved() {
        // The expected download URL is the stub's relative path resolved against the endpoint it
        // came from, with its percent-encoding kept.
        val offer = UpdateOffer("1.2.0", "修复若干问题", "${Stubs.updateUrl}/downloads/%E7%81%B5%E6%8E%A7.apk", true)
        assertEquals(UpdateCheckState.Available(offer), checkAgainst(Stubs.updateUrl, current = "1.1.0"))
    }

    @Test
    fun sameOrLaterVersionIsUpToDate() {
        assertEquals(UpdateCheckState.UpToDate, checkAgainst(Stubs.updateUrl, current = "1.2.0"))
        // 1.10.0 counts as newer than 1.2.0, so versions are compared part by part as numbers:
        // compared as text, "1.10.0" would sort before "1.2.0".
        assertEquals(UpdateCheckState.UpToDate, checkAgainst(Stubs.updateUrl, current = "1.10.0"))
    }

    @Test
    fun fallbackIsUsedWhenThePrimaryIsDownOrAnswersAnError() {
        val viaFallback = checkAgainst(down, Stubs.updateUrl, current = "1.1.0") as UpdateCheckState.Available
        assertTrue(viaFallback.offer.downloadUrl.startsWith(Stubs.updateUrl))
        // The /missing path gets an error reply, which still moves the check on to the next
        // endpoint.
        val afterNotFound = checkAgainst("${Stubs.updateUrl}/missing", Stubs.updateUrl, current = "1.1.0")
        assertTrue(afterNotFound is UpdateCheckState.Available)
    }

    @Test
    fun bothEndpointsDownFails() {
        // The check returns Failed only after every listed endpoint has failed.
        assertTrue(checkAgainst(down, down, current = "1.1.0") is UpdateCheckState.Failed)
    }
}
