package ir.ixdetec.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import ir.ixdetec.stubs.StubServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start run (not a test; surefire's default includes leave it out): the Android host's part
 * only. Starts the stand-in server, launches MainActivity as a device would (App first), keeps the
 * main looper running while the app's own push loop polls, and prints each URL the WebView loads
 * and each notification posted. Run: mvn -q test -Dtest=StartRun [-Dixdetec.runSeconds=60]
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test
    fun run() {
        StubServer.start()
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = shadowOf(controller.get().findViewById<WebView>(R.id.webView))
        val end = System.currentTimeMillis() + 1000 * System.getProperty("ixdetec.runSeconds", "60").toLong()
        println("app: started, running until ${java.util.Date(end)}")
        var url: String? = null
        val printed = mutableSetOf<Notification>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (webView.lastLoadedUrl != url) {
                url = webView.lastLoadedUrl
                println("webview: load $url")
            }
            for (n in notifications.allNotifications) {
                if (!printed.add(n)) continue
                val e = n.extras
                println(
                    "notification: ${e.getCharSequence(Notification.EXTRA_TITLE)} | " +
                        "${e.getCharSequence(Notification.EXTRA_TEXT)} | ${e.getString(Notification.EXTRA_TEMPLATE)}",
                )
            }
            Thread.sleep(200)
        }
        controller.pause().destroy()
        StubServer.stop()
        println("app: closed")
    }
}
