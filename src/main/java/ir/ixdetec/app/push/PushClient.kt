/*
 * Registers this device with a push REST service, then polls it for new messages and shows each
 * one as a system notification. A random device id and a message-id cursor are kept in Prefs, so
 * each poll asks only for messages after the last one shown. pollAndNotify is the entry point: it
 * re-registers, fetches, posts notifications through showNotification (which may call
 * downloadBitmap for an image) and then advances the cursor. All network calls are blocking, so
 * callers must run them off the main thread.
 */
package ir.ixdetec.app.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ir.ixdetec.app.MainActivity
import ir.ixdetec.app.R
import ir.ixdetec.app.data.Prefs
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object PushClient {

    private const val REST_BASE = "https://push.example/wp-json/app-push/v1"
    const val CHANNEL_ID = "ixdetec_push"

    /**
     * Guards pollAndNotify so only one poll runs at a time across threads; a call that finds it
     * set returns 0 at once instead of waiting.
     */
    private val busy = AtomicBoolean(false)

    /**
     * Built on first use and shared by every request here; the 40-second read timeout leaves room
     * for a poll that holds the connection open for its wait parameter.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the stored id, or creates one the first time; a null or blank stored value counts as
     * missing, so the id is stable after the first call.
     */
    fun ensureDeviceUuid(): String {
        val existing = Prefs.pushDeviceUuid
        if (!existing.isNullOrBlank()) return existing
        // Removing the dashes leaves 32 hex characters.
        val u = UUID.randomUUID().toString().replace("-", "")
        Prefs.pushDeviceUuid = u
        return u
    }

    fun register(context: Context) {
        val uuid = ensureDeviceUuid()
        val channel = Prefs.pushChannel.ifBlank { "ixdetec" }
        val json = JSONObject()
            .put("device_uuid", uuid)
            .put("channel", channel)
            .put("app_version", "1.3.9")
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val req = Request.Builder()
            .url("$REST_BASE/register")
            .post(body)
            .header("User-Agent", "IxdetecApp/1.3.9")
            .build()
        // Any network, HTTP or JSON failure is swallowed, so registering never throws and a failed
        // register does not stop the poll that follows.
        runCatching {
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use
                val o = JSONObject(resp.body?.string().orEmpty())
                // The server may assign a different channel to this device.
                val ch = o.optString("channel")
                if (ch.isNotBlank()) Prefs.pushChannel = ch
            }
        }
    }

    /**
     * Returns the number of notifications posted; busy, non-2xx, disabled, malformed and exception
     * cases all yield 0 and leave the cursor unchanged.
     */
    fun pollAndNotify(context: Context, waitSeconds: Int = 0): Int {
        if (!busy.compareAndSet(false, true)) return 0
        return try {
            // Registering first lets a server-assigned channel take effect before the channel is
            // read below.
            register(context)
            val uuid = ensureDeviceUuid()
            val afterId = Prefs.pushLastMsgId
            val channel = Prefs.pushChannel.ifBlank { "ixdetec" }
            val url = buildString {
                append(REST_BASE)
                append("/poll?device_uuid=")
                append(uuid)
                append("&after_id=")
                append(afterId)
                append("&channel=")
                append(channel)
                append("&wait=")
                append(waitSeconds)
            }
            val req = Request.Builder().url(url).get()
                .header("User-Agent", "IxdetecApp/1.3.9")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return 0
                val root = JSONObject(resp.body?.string().orEmpty())
                // A missing enabled field counts as enabled.
                if (!root.optBoolean("enabled", true)) return 0
                val arr = root.optJSONArray("messages") ?: return 0
                var shown = 0
                var maxId = afterId
                for (i in 0 until arr.length()) {
                    val msg = arr.optJSONObject(i) ?: continue
                    val id = msg.optLong("id")
                    // Skips stale messages: with afterId 10 and ids 9, 11 and 14, id 9 is dropped,
                    // 11 and 14 are shown, 14 is saved and 2 is returned.
                    if (id <= afterId) continue
                    val title = msg.optString("title").ifBlank { context.getString(R.string.app_name) }
                    val text = msg.optString("body")
                    val link = msg.optString("url")
                    val image = msg.optString("image_url")
                    showNotification(context.applicationContext, id.toInt(), title, text, link, image)
                    maxId = maxOf(maxId, id)
                    shown++
                }
                // The cursor is written only after the whole batch, and only when it moved
                // forward.
                if (maxId > afterId) Prefs.pushLastMsgId = maxId
                shown
            }
        } catch (_: Exception) {
            0
        } finally {
            // Cleared on every path, including early returns and exceptions, so a failed poll
            // never blocks later ones.
            busy.set(false)
        }
    }

    private fun showNotification(
        context: Context,
        notifId: Int,
        title: String,
        body: String,
        link: String,
        imageUrl: String,
    ) {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (link.isNotBlank()) putExtra(MainActivity.EXTRA_PUSH_URL, link)
        }
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The message id as request code gives each notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the link extra if a code is reused.
        val pi = PendingIntent.getActivity(context, notifId, intent, piFlags)

        // The image is fetched synchronously on the calling thread; a failed download falls back
        // to the text style.
        val bigBitmap = if (imageUrl.isNotBlank()) downloadBitmap(imageUrl) else null

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)

        if (bigBitmap != null) {
            builder.setLargeIcon(bigBitmap)
                .setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(bigBitmap)
                        .bigLargeIcon(null as Bitmap?)
                        .setSummaryText(body)
                )
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        runCatching {
            // Map message ids into a fixed notification id range.
            NotificationManagerCompat.from(context).notify(4100 + (notifId % 100000), builder.build())
        }
    }

    private fun downloadBitmap(url: String): Bitmap? {
        return runCatching {
            val req = Request.Builder().url(url).get()
                .header("User-Agent", "IxdetecApp/1.3.9")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bytes = resp.body?.bytes() ?: return@use null
                // Rejects empty bodies and anything over 4,000,000 bytes before decoding.
                if (bytes.isEmpty() || bytes.size > 4_000_000) return@use null
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // This pass reads only the dimensions into opt and allocates no pixels.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                // Downsample by powers of two until both sides fit within 1280px.
                var sample = 1
                // For a 5000x3000 image, sample goes from 1 to 2 (2500 still too wide) to 4,
                // giving 1250x750.
                while (opt.outWidth / sample > 1280 || opt.outHeight / sample > 1280) sample *= 2
                val fOpt = BitmapFactory.Options().apply { inSampleSize = sample }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, fOpt)
            }
        }.getOrNull()
    }
}
