/*
 * Wraps the private "quick_stats" SharedPreferences holding stats ids, the install referrer,
 * request intervals and flags. Getters fall back to defaults: null for most ids, "" for cgid and 2
 * for intervals. Most writes use apply and return before reaching disk, while the first-config
 * flag uses commit.
 */
package app.stats

import android.content.Context
import android.content.SharedPreferences
import java.lang.ref.WeakReference
import java.util.UUID

class QuickStatsPrefs(context: Context) {
    val clientIdKey: String = "clid"
    val acidKey: String = "acid"
    val appIdKey: String = "apid"
    val installReferrerKey: String = "install_referer"
    val advertisingIdKey: String = "advertising_id"
    val cgidKey: String = "cgid"
    val configIntervalKey: String = "config_request_interval"
    val statsIntervalKey: String = "stats_request_interval"
    val defaultInterval: Int = 2
    val latestDauKey: String = "latest_dau_timestamp"


    val contextRef = WeakReference(context.applicationContext)
    val prefs: SharedPreferences =
        context.getSharedPreferences("quick_stats", Context.MODE_PRIVATE)

    /**
     * On first read, builds "b0-" plus a random UUID and stores it, so later reads return that id
     * instead of a new one.
     */
    val clientId: String
        get() {
        return prefs.getString(clientIdKey, null) ?: run {
            val stamp = "b0-${UUID.randomUUID()}"
            prefs.edit().putString(clientIdKey, stamp).apply()
            return stamp
        }
    }

    val appId: String?
        get() = prefs.getString(appIdKey, null)

    val acid: String?
        get() = prefs.getString(acidKey, null)

    val installReferrer: String?
        get() = prefs.getString(installReferrerKey, null)

    val advertisingId: String?
        get() = prefs.getString(advertisingIdKey, null)

    fun setAppId(value: String?) {
        prefs.edit().putString(appIdKey, value).apply()
    }

    fun setAcid(value: String?) {
        prefs.edit().putString(acidKey, value).apply()
    }

    fun setInstallReferrer(value: String?) {
        prefs.edit().putString(installReferrerKey, value).apply()
    }

    var cgid: String
        get() {
        // The elvis operator only covers getString's platform type, so callers get "" for an
        // absent key and never null.
        return prefs.getString(
            cgidKey,
            ""
        ) ?: ""
    }

        set(value) {
        prefs.edit().putString(cgidKey, value).apply()
    }

    /**
     * Falls back to defaultInterval (2) when no interval has been stored; in hours, as WorkManager
     * takes them.
     */
    val configRequestInterval: Long
        get() = prefs.getInt(configIntervalKey, defaultInterval).toLong()

    /**
     * Both intervals are read with getInt, so a Long stored under these keys would throw
     * ClassCastException instead of falling back to the default.
     */
    val statsRequestInterval: Long
        get() = prefs.getInt(statsIntervalKey, defaultInterval).toLong()


    fun setLatestDauTimestamp(value: Long) {
        prefs.edit().putLong(latestDauKey, value).apply()
    }

    /**
     * Hyphens become underscores, so "stats-request-interval" lands on statsIntervalKey. Only Int,
     * String, Long and Boolean are stored, and null or any other type is dropped without error.
     */
    fun putPreference(key: String, value: Any?) {
        val newKey = key.replace("-", "_")
        if (value is Int) {
            prefs.edit().putInt(newKey, value).apply()
        } else if (value is String) {
            prefs.edit().putString(newKey, value).apply()
        } else if (value is Long) {
            prefs.edit().putLong(newKey, value).apply()
        } else if (value is Boolean) {
            prefs.edit().putBoolean(newKey, value).apply()
        }
    }

    fun setAdvertisingId(value: String?) {
        prefs.edit().putString(advertisingIdKey, value).apply()
    }

    val isFirstConfigReceived: Boolean
        get() = prefs.getBoolean("first_config_received", false)

    fun setFirstConfigReceived() {
        // commit writes synchronously, so the flag is on disk before this returns.
        prefs.edit().putBoolean("first_config_received", true).commit()
    }
}
