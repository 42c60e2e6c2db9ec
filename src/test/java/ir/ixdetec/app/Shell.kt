package ir.ixdetec.app

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity launched as the app launches it; close() ends its push loop. */
class Shell(pushUrl: String? = null) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply {
            if (pushUrl != null) putExtra(MainActivity.EXTRA_PUSH_URL, pushUrl)
        },
    ).setup()
    val activity: MainActivity get() = controller.get()
    val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
    val bridge = webView.getJavascriptInterface("IxdetecAndroid") as WebAppInterface

    fun close() {
        controller.pause().destroy()
    }

    /** Runs the main looper until JavaScript containing [part] was evaluated; returns it. */
    fun awaitJs(part: String): String {
        idleUntil { webView.lastEvaluatedJavascript.orEmpty().contains(part) }
        return webView.lastEvaluatedJavascript
    }

    companion object {
        /** Play services and GeoClient answer from other threads through the main looper. */
        fun idleUntil(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue("not reached in 10 s", done())
        }
    }
}
