/*
 * Runs on the boot broadcast: reschedules push polling, then starts tracking only if the saved
 * settings still allow it.
 */
package ir.ixdetec.app.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.app.push.PushPollWorker

/** Reschedules push polling and restarts tracking after reboot when tracking was on and authorized. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        // runCatching keeps a scheduling failure from skipping the tracking checks.
        runCatching { PushPollWorker.schedule(context.applicationContext) }
        if (!Prefs.trackingEnabled) return
        if (Prefs.deviceToken.isNullOrBlank()) return
        // Only marketers are shift-gated; requireShift false skips this check.
        if (Prefs.requireShift && Prefs.isMarketer && !Prefs.shiftActive) return
        LocationTrackingService.start(context.applicationContext)
    }
}
