/*
 * Tests LocationTrackingService against StubServer. The timer's fix must be posted with the device
 * token and id. A fix closer than Prefs.minDistanceMeters to the last accepted one must be
 * skipped. A fix arriving after destroy must be dropped, and a blank token must send nothing.
 * start and stop must flip Prefs.trackingEnabled and run the service in the foreground. Fixes are
 * fed through the shadow LocationManager. Timer ticks are reached by advancing the main looper one
 * interval at a time.
 */
package ir.ixdetec.app.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import ir.ixdetec.app.Shell
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.stubs.StubServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun setUp() {
        StubServer.start()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The passive provider would keep every simulated fix as its own cached one.
        locations.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false)
        // Every test except the blank-token one expects its posts to carry this token and device
        // id.
        Prefs.deviceToken = "tok-9"
        Prefs.deviceId = 9
    }

    @After
    fun tearDown() = StubServer.stop()

    /** Waits for the timer's GeoClient to ask the LocationManager, then gives it [lat]. */
    private fun giveFix(lat: Double) {
        // The simulated fix is only delivered once a listener exists to receive it.
        Shell.idleUntil { locations.getLocationUpdateListeners().isNotEmpty() }
        locations.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = 51.4
                time = System.currentTimeMillis()
            },
        )
        // The listener leaving shows that GeoClient has taken the fix and passed it to the
        // service's callback.
        Shell.idleUntil { locations.getLocationUpdateListeners().isEmpty() }
        // No cached fix, so the next tick asks again.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
    }

    /**
     * Advancing by exactly one interval runs the postDelayed tick once more, and a new GeoClient
     * request follows.
     */
    private fun nextTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Prefs.minIntervalSeconds.toLong()))

    @Test
    fun fixesFartherThanTheMinimumDistanceReachTheServer() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        giveFix(35.7)
        // send runs on the service's own executor thread, so the test polls the server rather than
        // idling once.
        Shell.idleUntil { StubServer.trackedPoints().size == 1 }
        val first = StubServer.trackedPoints().single()
        assertEquals("tok-9", first.token)
        assertEquals(9L, first.json.getLong("device_id"))
        assertEquals(35.7, first.json.getDouble("lat"), 0.0)

        nextTick()
        // This fix is expected to fall under Prefs.minDistanceMeters from the accepted 35.7 fix,
        // so send returns before posting.
        giveFix(35.7001) // about 11 m away
        nextTick()
        // The fix is compared with 35.7, the last accepted fix, not with 35.7001, which was never
        // sent.
        giveFix(35.71) // about 1.1 km away
        Shell.idleUntil { StubServer.trackedPoints().size == 2 }
        assertEquals(35.71, StubServer.trackedPoints()[1].json.getDouble("lat"), 0.0)
        service.destroy()
    }

    @Test
    fun aFixArrivingAfterTheServiceStoppedIsDropped() {
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        // Destroying while the request is still open makes the fix arrive when ticking is already
        // false.
        Shell.idleUntil { locations.getLocationUpdateListeners().isNotEmpty() }
        service.destroy()
        giveFix(35.7)
        assertTrue(StubServer.trackedPoints().isEmpty())
    }

    @Test
    fun nothingIsSentWithABlankToken() {
        Prefs.deviceToken = ""
        val service = Robolectric.buildService(LocationTrackingService::class.java).create().startCommand(0, 1)
        // send returns early on the blank token and leaves lastAccepted null. The next fix is
        // therefore posted without a distance check.
        giveFix(35.7)
        Prefs.deviceToken = "tok-9"
        nextTick()
        giveFix(35.8)
        Shell.idleUntil { StubServer.trackedPoints().isNotEmpty() }
        assertEquals(35.8, StubServer.trackedPoints().single().json.getDouble("lat"), 0.0)
        service.destroy()
    }

    @Test
    fun startAndStopSwitchTrackingAndTheServiceRunsInTheForeground() {
        LocationTrackingService.start(app)
        assertTrue(Prefs.trackingEnabled)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationTrackingService::class.java.name, started.component?.className)
        // The recorded intent is replayed into a built service so that onStartCommand runs.
        val service = Robolectric.buildService(LocationTrackingService::class.java, started).create().startCommand(0, 1)
        val shadow = shadowOf(service.get())
        // The foreground notification uses the low-importance tracking channel that onStartCommand
        // creates.
        assertEquals("ixdetec_tracking", shadow.lastForegroundNotification.channelId)
        assertFalse(shadow.isForegroundStopped)

        LocationTrackingService.stop(app)
        assertFalse(Prefs.trackingEnabled)
        assertEquals(LocationTrackingService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
    }
}
