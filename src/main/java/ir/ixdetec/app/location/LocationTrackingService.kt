package ir.ixdetec.app.location

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class LocationTrackingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {}
        fun stop(context: Context) {}
    }
}
