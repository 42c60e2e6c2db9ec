package ir.ixdetec.app.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ir.ixdetec.app.R
import ir.ixdetec.app.data.Prefs
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Foreground service that sends the device's position to the tracking server while tracking is
 * on: every Prefs.minIntervalSeconds a fix from GeoClient, posted to "${Prefs.restBase}/track"
 * when it lies at least Prefs.minDistanceMeters from the last fix the server accepted.
 */
class LocationTrackingService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val geoClient by lazy { GeoClient(this) }
    private var ticking = false

    /** Sends one at a time, so each distance check sees the outcome of the send before it. */
    private lateinit var sender: ExecutorService
    private var lastAccepted: Location? = null

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    private val tick = object : Runnable {
        override fun run() {
            // A fix can arrive after onDestroy has shut the sender down; it is dropped.
            geoClient.getCurrent { loc, _ -> if (loc != null && ticking) sender.execute { send(loc) } }
            handler.postDelayed(this, Prefs.minIntervalSeconds * 1000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        sender = Executors.newSingleThreadExecutor()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.tracking_channel_name))
                .build(),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(getString(R.string.tracking_title))
            .setContentText(getString(R.string.tracking_text))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // start() is called again on every bridge event; the timer keeps its own pace.
        if (!ticking) {
            ticking = true
            handler.post(tick)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        ticking = false
        sender.shutdown()
        super.onDestroy()
    }

    private fun send(loc: Location) {
        // MainActivity.onBridgeShiftChanged starts the service without looking at the token.
        val token = Prefs.deviceToken
        if (token.isNullOrBlank()) return
        val last = lastAccepted
        if (last != null && last.distanceTo(loc) < Prefs.minDistanceMeters) return
        val json = JSONObject()
            .put("device_id", Prefs.deviceId)
            .put("lat", loc.latitude)
            .put("lng", loc.longitude)
            .put("accuracy", loc.accuracy.toDouble())
            .put("time", loc.time)
        val req = Request.Builder()
            .url("${Prefs.restBase}/track")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("X-Device-Token", token)
            .header("User-Agent", "IxdetecApp/1.3.9")
            .build()
        // Failures are swallowed; the next fix is compared with the last accepted one.
        runCatching {
            http.newCall(req).execute().use { resp -> if (resp.isSuccessful) lastAccepted = loc }
        }
    }

    companion object {
        private const val CHANNEL_ID = "ixdetec_tracking"
        private const val NOTIFICATION_ID = 4001

        fun start(context: Context) {
            Prefs.trackingEnabled = true
            ContextCompat.startForegroundService(context, Intent(context, LocationTrackingService::class.java))
        }

        fun stop(context: Context) {
            Prefs.trackingEnabled = false
            context.stopService(Intent(context, LocationTrackingService::class.java))
        }
    }
}
