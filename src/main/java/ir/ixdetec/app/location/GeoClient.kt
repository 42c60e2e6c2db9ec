/*
 * Obtains one device location and hands it, or a reason string, to a callback. getCurrent runs the
 * fused-provider request and its fallbacks under one main-looper timer. The fallbacks reach
 * requestLegacy, which tries a recent cached fix first and then live GPS and network updates under
 * its own timer. Both timers read lastKnown, the newest cached fix across enabled providers. Every
 * result passes through the local finish, so callbacks from paths that lose the race are dropped.
 */
package ir.ixdetec.app.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.atomic.AtomicBoolean

/**
 * گرفتن موقعیت فعلی:
 *
 *   1) getCurrentLocation(priority) از FusedLocationProvider → مرجع
 *   2) fallback: lastLocation → LocationManager (GPS/Network)
 *   3) یک تایم‌اوت کلی همه مسیرها را می‌بندد و onDone فقط یک‌بار صدا زده می‌شود.
 */
class GeoClient(private val context: Context) {

    /** بهترین مکان فعلی + دلیل شکست (null = موفق). onDone فقط یک‌بار. */
    fun getCurrent(
        priority: Int = Priority.PRIORITY_HIGH_ACCURACY,
        timeoutMs: Long = 18_000L,
        onDone: (Location?, String?) -> Unit
    ) {
        // The timer and every fallback path share this flag, and compareAndSet lets only the first
        // caller through.
        val done = AtomicBoolean(false)
        val handler = Handler(Looper.getMainLooper())
        val cts = CancellationTokenSource()

        fun finish(loc: Location?, reason: String?) {
            if (done.compareAndSet(false, true)) onDone(loc, reason)
        }

        // نگهبان کلی — هیچ مسیری ابدی معطل نمی‌ماند
        handler.postDelayed({
            // Cancelling the token stops a fused request that is still pending. The result then
            // comes from the cache, or is "timeout" when the cache is empty.
            cts.cancel()
            val last = lastKnown()
            if (last != null) finish(last, null) else finish(null, "timeout")
        }, timeoutMs)

        try {
            // Any exception while getting or calling the fused client sends control to the
            // LocationManager path.
            val client = LocationServices.getFusedLocationProviderClient(context)
            client.getCurrentLocation(priority, cts.token)
                .addOnSuccessListener { loc ->
                    if (loc != null) finish(loc, null)
                    else client.lastLocation
                        .addOnSuccessListener { l ->
                            if (l != null) finish(l, null)
                            else requestLegacy(handler, timeoutMs / 2, onDone = { location, reason -> finish(location, reason) })
                        }
                        .addOnFailureListener {
                            // Legacy paths get half the overall budget, so their own timer
                            // normally fires before the outer one. For example, 18000 ms becomes
                            // 9000 ms.
                            requestLegacy(
                                handler,
                                timeoutMs / 2,
                                onDone = { location, reason -> finish(location, reason) })
                        }
                }
                .addOnFailureListener {
                    requestLegacy(handler, timeoutMs / 2, onDone = { location, reason -> finish(location, reason) })
                }
        } catch (e: Exception) {
            requestLegacy(handler, timeoutMs / 2, onDone = { location, reason -> finish(location, reason) })
        }
    }

    /**
     * Asks only enabled providers and skips any that throw or have no fix. It returns the fix with
     * the latest time, or null when the service or every fix is missing.
     */
    private fun lastKnown(): Location? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        return lm.getProviders(true)
            .mapNotNull { p -> try { lm.getLastKnownLocation(p) } catch (e: Exception) { null } }
            .maxByOrNull { it.time }
    }

    private fun requestLegacy(
        handler: Handler,
        timeoutMs: Long,
        onDone: (Location?, String?) -> Unit
    ) {
        // اول lastKnownLocation — اگر تازه است (کمتر از یک دقیقه) استفاده کن
        val cached = lastKnown()
        // Uses the cache when its wall-clock age is under 60000 ms. For example, a fix 45 s old is
        // returned without starting updates.
        if (cached != null && System.currentTimeMillis() - cached.time < 60_000L) {
            onDone(cached, null); return
        }
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (lm == null) { onDone(cached, if (cached == null) "no_provider" else null); return }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        // One listener serves both providers, so calling removeUpdates on the first fix stops GPS
        // and network together.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                try { lm.removeUpdates(this) } catch (e: Exception) {}
                onDone(location, null)
            }
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?
            ) {}

            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        // Stays false when neither provider is enabled or each request throws, which means the
        // listener was never registered.
        var requested = false
        for (p in providers) {
            if (lm.isProviderEnabled(p)) {
                try {
                    // A zero interval and zero distance ask for fixes as often as possible, and
                    // callbacks arrive on the main looper.
                    lm.requestLocationUpdates(
                        p,
                        0L,
                        0f,
                        listener,
                        Looper.getMainLooper()
                    )
                    requested = true
                } catch (e: Exception) {
                }
            }
        }
        if (!requested) {
            onDone(cached, if (cached == null) "gps_off" else null)
            return
        }
        // نگهبان: بعد از تایم‌اوت (حداقل ۶ ثانیه) آپدیت‌ها را قطع و آخرین موقعیت را برگردان
        handler.postDelayed({
            try {
                lm.removeUpdates(listener)
            } catch (e: Exception) {
            }
            // This timer is not removed after a fix, so onDone can be called twice, and finish in
            // getCurrent ignores the second call. Its delay is at least 6000 ms: an overall budget
            // of 8000 ms gives 4000, which is raised to 6000.
            val again = lastKnown()
            if (again != null) onDone(again, null) else onDone(null, "timeout")
        }, timeoutMs.coerceAtLeast(6_000L))
    }
}
