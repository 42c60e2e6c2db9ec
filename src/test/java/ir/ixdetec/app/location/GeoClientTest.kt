/*
 * Tests GeoClient.getCurrent through the LocationManager that Robolectric's shadow models.
 * current() makes one request and idles the main looper until its callback has answered. A cached
 * fix taken 30 seconds ago must be returned with no update listener registered. With no cached fix
 * and both GPS and network off, the reason must be gps_off.
 */
package ir.ixdetec.app.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import ir.ixdetec.app.Shell
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeoClientTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))

    /** Play services fails under Robolectric, so each call reaches the LocationManager path. */
    private fun current(): Pair<Location?, String?> {
        var result: Pair<Location?, String?>? = null
        // A new GeoClient is made for every call, and the callback result is read back after
        // idling.
        GeoClient(app).getCurrent { loc, reason -> result = loc to reason }
        Shell.idleUntil { result != null }
        return result!!
    }

    @Test
    fun freshCachedFixNeedsNoUpdatesAndNoProviderGivesGpsOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.3
            longitude = 59.6
            // The fix is 30 seconds old, which getCurrent is expected to accept as fresh.
            time = System.currentTimeMillis() - 30_000
        }
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val (loc, reason) = current()
        assertEquals(36.3, loc!!.latitude, 0.0)
        assertNull(reason)
        // No listener is left registered, which shows the cached fix answered without a request
        // for updates.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())

        // The cached fix is cleared as well as the providers, so the gps_off answer cannot come
        // from a cached fix.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(null to "gps_off", current())
    }
}
