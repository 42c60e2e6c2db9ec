package ir.ixdetec.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private fun launch(pushUrl: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (pushUrl != null) intent.putExtra(MainActivity.EXTRA_PUSH_URL, pushUrl)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun loadedUrl(controller: ActivityController<MainActivity>): String? =
        shadowOf(controller.get().findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl

    @Test
    fun launchLoadsStartPageAddsBridgeAndSchedulesPushPoll() {
        val controller = launch()
        val webView = controller.get().findViewById<android.webkit.WebView>(R.id.webView)
        assertEquals("https://app.example/", shadowOf(webView).lastLoadedUrl)
        assertNotNull(shadowOf(webView).getJavascriptInterface("IxdetecAndroid"))
        controller.pause().destroy()
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("ixdetec_push_poll").get()
        assertEquals(1, work.size)
    }

    @Test
    fun pushUrlOpensOnlyInAppLinks() {
        val inApp = launch("https://shop.app.example/orders/7")
        assertEquals("https://shop.app.example/orders/7", loadedUrl(inApp))
        inApp.pause().destroy()
        val outside = launch("https://elsewhere.example/")
        assertEquals("https://app.example/", loadedUrl(outside))
        outside.pause().destroy()
    }
}
