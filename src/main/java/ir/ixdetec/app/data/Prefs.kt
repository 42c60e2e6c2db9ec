/*
 * Holds the app's saved settings and session state as typed properties backed by one private
 * SharedPreferences file. init must run before any property is touched, because every accessor
 * goes through the lateinit sp and throws if it is unset. Each setter uses apply, so the in-memory
 * value changes at once and the disk write is queued.
 */
package ir.ixdetec.app.data

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val NAME = "ixdetec_prefs"
    private lateinit var sp: SharedPreferences

    fun init(context: Context) {
        // Taking the application context keeps no activity alive; calling init again just reopens
        // the same named file.
        sp = context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }

    /**
     * Null until a token is saved; BootReceiver treats null or blank as not signed in.
     */
    var deviceToken: String?
        get() = sp.getString("device_token", null)
        set(value) = sp.edit().putString("device_token", value).apply()

    /**
     * Reads 0 when no id has been saved.
     */
    var deviceId: Long
        get() = sp.getLong("device_id", 0L)
        set(value) = sp.edit().putLong("device_id", value).apply()

    var userId: Long
        get() = sp.getLong("user_id", 0L)
        set(value) = sp.edit().putLong("user_id", value).apply()

    var displayName: String
        get() = sp.getString("display_name", "") ?: ""
        set(value) = sp.edit().putString("display_name", value).apply()

    var isMarketer: Boolean
        get() = sp.getBoolean("is_marketer", false)
        set(value) = sp.edit().putBoolean("is_marketer", value).apply()

    /**
     * Defaults to true, unlike the other flags, so shift gating applies until a value is stored.
     */
    var requireShift: Boolean
        get() = sp.getBoolean("require_shift", true)
        set(value) = sp.edit().putBoolean("require_shift", value).apply()

    var shiftActive: Boolean
        get() = sp.getBoolean("shift_active", false)
        set(value) = sp.edit().putBoolean("shift_active", value).apply()

    /**
     * A missing or null entry falls back to the built-in base address.
     */
    var restBase: String
        get() = sp.getString("rest_base", null) ?: "https://app.example/wp-json/tracking-location/v1"
        set(value) = sp.edit().putString("rest_base", value).apply()

    /**
     * Unset values read as 20 seconds and 40 metres; no range check is made here.
     */
    var minIntervalSeconds: Int
        get() = sp.getInt("min_interval", 20)
        set(value) = sp.edit().putInt("min_interval", value).apply()

    var minDistanceMeters: Int
        get() = sp.getInt("min_distance", 40)
        set(value) = sp.edit().putInt("min_distance", value).apply()

    var trackingEnabled: Boolean
        get() = sp.getBoolean("tracking_enabled", false)
        set(value) = sp.edit().putBoolean("tracking_enabled", value).apply()

    var pushDeviceUuid: String?
        get() = sp.getString("push_device_uuid", null)
        set(value) = sp.edit().putString("push_device_uuid", value).apply()

    var pushLastMsgId: Long
        get() = sp.getLong("push_last_msg_id", 0L)
        set(value) = sp.edit().putLong("push_last_msg_id", value).apply()

    var pushChannel: String
        get() = sp.getString("push_channel", "ixdetec") ?: "ixdetec"
        set(value) = sp.edit().putString("push_channel", value).apply()

    var locationPermissionAsked: Boolean
        get() = sp.getBoolean("loc_perm_asked", false)
        set(value) = sp.edit().putBoolean("loc_perm_asked", value).apply()
}
