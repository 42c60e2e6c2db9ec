package ir.ixdetec.app.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.content.ContextCompat
import ir.ixdetec.app.data.Prefs

class LocationTrackingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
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
