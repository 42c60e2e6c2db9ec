/*
 * Tests the JavaScript bridge against a launched MainActivity. Device and user data must reach
 * Prefs and start or stop LocationTrackingService. requestCurrentLocation must answer the page
 * through __ixdetecGeoOk or __ixdetecGeoErr with its request id. Each test drives the bridge
 * methods directly. It then reads the service intents and the evaluated JavaScript recorded by
 * Robolectric's shadows.
 */
package ir.ixdetec.app

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.appcompat.app.AlertDialog
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.app.location.LocationTrackingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    private val tracking = LocationTrackingService::class.java.name

    /**
     * Permissions are granted before Shell() is created, so the activity sees them from launch.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS,
    )

    @Test
    fun deviceReadyStoresTheDeviceAndTracksUnlessTheShiftHoldsItBack() {
        grantLocation()
        val shell = Shell()
        shell.bridge.onDeviceReady(
            """{"token":"tok-1","device_id":42,"rest_base":"https://app.example/api","min_interval":30,"min_distance":55}""",
        )
        assertEquals("tok-1", Prefs.deviceToken)
        assertEquals(42L, Prefs.deviceId)
        assertEquals("https://app.example/api", Prefs.restBase)
        assertEquals(30, Prefs.minIntervalSeconds)
        assertEquals(55, Prefs.minDistanceMeters)
        // With location granted and a token present, onDeviceReady is expected to start tracking.
        assertEquals(tracking, shadowOf(app).nextStartedService.component?.className)

        // Reporting the shift as inactive is expected to stop the service.
        shell.bridge.onShiftChanged(false)
        assertEquals(tracking, shadowOf(app).nextStoppedService.component?.className)

        // require_shift is now true and no shift has been reported active. The following
        // onDeviceReady must not start the service. device_id is absent from that JSON, so it
        // keeps 42.
        shell.bridge.onUserReady("""{"user_id":7,"display_name":"مریم","is_marketer":true,"require_shift":true}""")
        shell.bridge.onDeviceReady("""{"token":"tok-2"}""")
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(42L, Prefs.deviceId)
        shell.close()
    }

    @Test
    fun locationRequestIsAnsweredWithTheFix() {
        grantLocation()
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 35.7
                longitude = 51.4
                accuracy = 8f
                time = System.currentTimeMillis()
            },
        )
        val shell = Shell()
        shell.bridge.requestCurrentLocation("r1")
        // The answer carries the request id, latitude, longitude and accuracy. The float accuracy
        // 8f appears as 8.0.
        assertTrue(shell.awaitJs("__ixdetecGeoOk").contains("(\"r1\", 35.7, 51.4, 8.0)"))
        shell.close()
    }

    @Test
    fun locationRequestWithNoProviderAnswersUnavailable() {
        grantLocation()
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        val shell = Shell()
        shell.bridge.requestCurrentLocation("r2")
        // Code 2 is the answer when neither GPS nor network is enabled. The message text after it
        // is not checked.
        assertTrue(shell.awaitJs("__ixdetecGeoErr").contains("(\"r2\", 2, "))
        shell.close()
    }

    @Test
    fun locationRequestWithThePermissionRefusedAnswersDenied() {
        // No permission is granted, so the request first shows the explanation dialog.
        val shell = Shell()
        shell.bridge.requestCurrentLocation("r3")
        val explanation = ShadowDialog.getLatestDialog() as AlertDialog
        // Accepting the explanation leads to the system permission request, which is read back
        // from the activity's shadow below.
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Shell.idleUntil { !explanation.isShowing }
        // Refused the first time, so Android would still show a rationale.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        val asked = shadowOf(shell.activity).lastRequestedPermission
        // Every requested permission is denied, so the page is expected to receive error code 1
        // for r3.
        shell.activity.onRequestPermissionsResult(
            asked.requestCode,
            asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        assertTrue(shell.awaitJs("__ixdetecGeoErr").contains("(\"r3\", 1, "))
        shell.close()
    }
}
