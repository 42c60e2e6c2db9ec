/*
 * Stores the identity and device settings the web page reports into Prefs, then passes every page
 * call to MainActivity. Parsing runs on the bridge thread before the hop to the UI thread, so the
 * activity's handlers already see the updated Prefs. The activity is notified even when the JSON
 * cannot be parsed.
 */
package ir.ixdetec.app

import android.webkit.JavascriptInterface
import ir.ixdetec.app.data.Prefs
import org.json.JSONObject

/**
 * The page's bridge, added to the WebView as IxdetecAndroid. Calls arrive on the WebView's bridge
 * thread and are handed on to the activity's UI thread. A key the page leaves out keeps the stored
 * value.
 */
class WebAppInterface(private val activity: MainActivity) {

    @JavascriptInterface
    fun onUserReady(json: String) {
        // optLong, optString and optBoolean give a default value when a value has the wrong type
        // and do not throw. The only failure runCatching catches here is JSON that cannot be
        // parsed, and onBridgeUserReady still runs afterwards.
        runCatching {
            val o = JSONObject(json)
            if (o.has("user_id")) Prefs.userId = o.optLong("user_id")
            if (o.has("display_name")) Prefs.displayName = o.optString("display_name")
            if (o.has("is_marketer")) Prefs.isMarketer = o.optBoolean("is_marketer")
            if (o.has("require_shift")) Prefs.requireShift = o.optBoolean("require_shift")
        }
        activity.runOnUiThread { activity.onBridgeUserReady() }
    }

    @JavascriptInterface
    fun onDeviceReady(json: String) {
        runCatching {
            val o = JSONObject(json)
            if (o.has("token")) Prefs.deviceToken = o.optString("token")
            if (o.has("device_id")) Prefs.deviceId = o.optLong("device_id")
            if (o.has("rest_base")) Prefs.restBase = o.optString("rest_base")
            // The interval is in seconds and the distance is in meters. LocationTrackingService
            // multiplies the interval by 1000 for its timer.
            if (o.has("min_interval")) Prefs.minIntervalSeconds = o.optInt("min_interval")
            if (o.has("min_distance")) Prefs.minDistanceMeters = o.optInt("min_distance")
        }
        activity.runOnUiThread { activity.onBridgeDeviceReady() }
    }

    @JavascriptInterface
    fun onShiftChanged(active: Boolean) {
        activity.runOnUiThread { activity.onBridgeShiftChanged(active) }
    }

    @JavascriptInterface
    fun requestCurrentLocation(requestId: String) {
        activity.runOnUiThread { activity.requestCurrentLocation(requestId) }
    }

    @JavascriptInterface
    fun ensureLocationReady() {
        activity.runOnUiThread { activity.ensureLocationReady() }
    }

    /**
     * Only this method is answered directly on the bridge thread rather than posted. The page
     * needs its Boolean return value at once.
     */
    @JavascriptInterface
    fun hasLocationPermission(): Boolean = activity.hasForegroundLocationPermission()

    @JavascriptInterface
    fun openExternalUrl(url: String) {
        activity.runOnUiThread { activity.openExternalUrl(url) }
    }

    @JavascriptInterface
    fun openAppSettings() {
        activity.runOnUiThread { activity.openAppLocationSettings() }
    }
}
