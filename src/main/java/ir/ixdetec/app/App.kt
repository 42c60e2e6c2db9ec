package ir.ixdetec.app

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import ir.ixdetec.app.data.Prefs
import ir.ixdetec.app.push.PushClient
import ir.ixdetec.app.push.PushPollWorker

/**
 * Prepares what every entry point reads: Prefs, the push notification channel and the periodic
 * push poll. WorkManager initialises on demand through Configuration.Provider.
 */
class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(PushClient.CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(getString(R.string.push_channel_name))
                .build(),
        )
        PushPollWorker.schedule(this)
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
