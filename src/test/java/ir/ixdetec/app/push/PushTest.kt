/*
 * Robolectric tests drive PushClient against StubServer and check the notifications posted to the
 * shadow NotificationManager and the values left in Prefs. Each test starts a fresh StubServer,
 * queues messages with send, then polls directly, through a PushPollWorker run or through
 * BootReceiver. setUp must cancel the periodic poll work before the server starts, and tearDown
 * stops the server after every test. The tap test also hands the notification's intent to
 * MainActivity and checks which URL its web view loads.
 */
package ir.ixdetec.app.push

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import ir.ixdetec.app.MainActivity
import ir.ixdetec.app.Shell
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.app.location.BootReceiver
import ir.ixdetec.app.location.LocationTrackingService
import ir.ixdetec.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    private val workManager get() = WorkManager.getInstance(app)
    /**
     * Every notification the app has posted so far, read back through Robolectric's shadow of
     * NotificationManager.
     */
    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // App schedules the periodic poll at start; cancel it before its first run (which waits for
        // the main looper) can hold PushClient's busy flag while a test polls.
        workManager.cancelUniqueWork("ixdetec_push_poll").result.get()
        // StubServer.start clears its queue and restarts ids at 1, so message ids in each test
        // count from 1.
        StubServer.start()
    }

    @After
    fun tearDown() = StubServer.stop()

    /**
     * Notification.Builder stores the style's class name under EXTRA_TEMPLATE, which is why the
     * assertions compare it with a class name.
     */
    private fun template(n: Notification) = n.extras.getString(Notification.EXTRA_TEMPLATE)

    @Test
    fun pollShowsEachNewMessageInItsStyleAndMovesTheCursor() {
        // The three sends get ids 1, 2 and 3, and setting the cursor to 1 leaves only ids 2 and 3
        // as new, hence the expected count of 2.
        val seen = StubServer.send("قدیمی", "دیده شده")
        StubServer.send("سفارش", "سفارش تازه ثبت شد")
        // The stub's catch-all GET branch serves files by path relative to the working directory,
        // so this URL returns the app's own drawable for the picture style.
        val last = StubServer.send("تصویر", "با عکس", imageUrl = "https://push.example/src/main/res/drawable/ic_stat_notify.png")
        Prefs.pushLastMsgId = seen.getLong("id")

        assertEquals(2, PushClient.pollAndNotify(app))
        // The titles are unique, so the map holds one entry per notification, and the already seen
        // "قدیمی" must be absent.
        val styles = notifications.associate { it.extras.getString(Notification.EXTRA_TITLE) to template(it) }
        assertEquals(
            mapOf(
                "سفارش" to Notification.BigTextStyle::class.java.name,
                "تصویر" to Notification.BigPictureStyle::class.java.name,
            ),
            styles,
        )
        // The cursor ends at the highest id shown (3), so the next poll finds nothing newer.
        assertEquals(last.getLong("id"), Prefs.pushLastMsgId)
        assertEquals(0, PushClient.pollAndNotify(app))
    }

    @Test
    fun registerTakesTheChannelTheServerAssigns() {
        // The stub answers /register with this channel whatever the client asks for.
        StubServer.assignChannel = "marketers"
        // The stub only returns this message to polls made with channel "marketers", so a count of
        // 1 shows the client polled with the assigned channel.
        StubServer.send("بازاریاب", "فقط برای بازاریاب‌ها", channel = "marketers")
        assertEquals(1, PushClient.pollAndNotify(app))
        assertEquals("marketers", Prefs.pushChannel)
        assertEquals("marketers", StubServer.channelOf(Prefs.pushDeviceUuid!!))
    }

    @Test
    fun disabledPushOrServerDownShowsNothingAndKeepsTheCursor() {
        StubServer.send("خاموش", "نباید نمایش داده شود")
        // The stub still returns the queued message, only flagged with enabled false.
        StubServer.enabled = false
        assertEquals(0, PushClient.pollAndNotify(app))
        // With the server gone the second poll cannot connect, and it must still return 0 rather
        // than throw.
        StubServer.stop()
        assertEquals(0, PushClient.pollAndNotify(app))
        assertTrue(notifications.isEmpty())
        assertEquals(0L, Prefs.pushLastMsgId)
    }

    @Test
    fun tapOpensMainActivityWithTheLinkAndOnlyInAppLinksLoad() {
        StubServer.send("پیوند", "باز کنید", url = "https://app.example/orders/9")
        PushClient.pollAndNotify(app)
        StubServer.stop()
        // savedIntent is the Intent wrapped inside the notification's PendingIntent.
        val tap = shadowOf(notifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)

        val shell = Shell()
        shell.controller.newIntent(tap)
        assertEquals("https://app.example/orders/9", shell.webView.lastLoadedUrl)
        // A link on another host must not replace the page loaded from the notification.
        shell.controller.newIntent(
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PUSH_URL, "https://elsewhere.example/x"),
        )
        assertEquals("https://app.example/orders/9", shell.webView.lastLoadedUrl)
        shell.close()
    }

    @Test
    fun workerPollsAndSucceeds() {
        StubServer.send("پس‌زمینه", "از کارگر")
        val request = OneTimeWorkRequestBuilder<PushPollWorker>().build()
        workManager.enqueue(request).result.get()
        // An enqueued request can still be ENQUEUED or RUNNING, so the test waits for a finished
        // state before checking for SUCCEEDED.
        Shell.idleUntil { workManager.getWorkInfoById(request.id).get().state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(request.id).get().state)
        assertEquals(1, notifications.size)
    }

    @Test
    fun bootReschedulesPollingAndRestartsTrackingOnlyWhenAllowed() {
        // Calls the receiver directly with a boot intent instead of sending a broadcast.
        fun boot() = BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        boot()
        val states = workManager.getWorkInfosForUniqueWork("ixdetec_push_poll").get().map { it.state }
        assertTrue(WorkInfo.State.ENQUEUED in states)
        // nextStartedService takes the oldest started service off the shadow's queue, so each
        // assertNull checks only the boot just before it.
        assertNull(shadowOf(app).nextStartedService)

        // The preference flags are set one at a time, and the service must start only once
        // trackingEnabled, deviceToken, isMarketer and shiftActive are all set.
        Prefs.trackingEnabled = true
        boot()
        assertNull(shadowOf(app).nextStartedService)
        Prefs.deviceToken = "device-token"
        Prefs.isMarketer = true
        boot()
        assertNull(shadowOf(app).nextStartedService)
        Prefs.shiftActive = true
        boot()
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
