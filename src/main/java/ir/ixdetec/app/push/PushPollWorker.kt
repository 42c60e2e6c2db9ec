/*
 * Runs one push poll as background work and schedules it to repeat every 15 minutes under a single
 * unique name. Calling schedule again updates the existing periodic request rather than adding a
 * second one.
 */
package ir.ixdetec.app.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class PushPollWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // A poll with no wait succeeds whatever count it returns; only an exception escaping
        // pollAndNotify asks WorkManager to retry.
        return try {
            PushClient.pollAndNotify(applicationContext, 0)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }

    companion object {
        private const val UNIQUE = "ixdetec_push_poll"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<PushPollWorker>(15, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.UPDATE,
                req,
            )
        }
    }
}
