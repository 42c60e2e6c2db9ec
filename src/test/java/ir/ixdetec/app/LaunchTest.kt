/*
 * Checks what a launch leaves behind: the start page loaded, the IxdetecAndroid bridge added, and
 * exactly one unique push poll scheduled. A push URL is loaded only when it points into the app's
 * own domain.
 */
package ir.ixdetec.app

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsStartPageAddsBridgeAndSchedulesPushPoll() {
        val shell = Shell()
        assertEquals("https://app.example/", shell.webView.lastLoadedUrl)
        assertNotNull(shell.bridge)
        shell.close()
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("ixdetec_push_poll").get()
        assertEquals(1, work.size)
    }

    @Test
    fun pushUrlOpensOnlyInAppLinks() {
        val inApp = Shell("https://shop.app.example/orders/7")
        assertEquals("https://shop.app.example/orders/7", inApp.webView.lastLoadedUrl)
        inApp.close()
        // A push URL outside the app's domain is not loaded. The start page loads instead.
        val outside = Shell("https://elsewhere.example/")
        assertEquals("https://app.example/", outside.webView.lastLoadedUrl)
        outside.close()
    }
}
