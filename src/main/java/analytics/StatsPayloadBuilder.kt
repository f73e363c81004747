/*
 * Fills a JSON request body with device, app and carrier fields plus the queued events, and is
 * applied as a function to a JsonBuilder. The acid and apid values are read from stored
 * preferences first. When they are missing, they are read from the application's manifest
 * meta-data and written back through the helper, so later calls find the stored copy. Every field
 * goes into the same builder in a fixed sequence. A null value leaves its key out, because
 * org.json's put with null removes the key.
 */
package analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.stats.dispatch.StatsUtils
import org.json.JSONArray

class StatsPayloadBuilder(
    private val context: Context,
    private val events: List<Any>
) : (JsonBuilder) -> Unit {
    override fun invoke(json: JsonBuilder) {
        json.put("am", StatsUtils.deviceInfo())

        val buildVersion = Build.VERSION.RELEASE
        json.put("av", buildVersion)

        val localPrefs = StatsUtils.initLocalPrefs(context)

        // A null here means no acid has been stored yet, which triggers the manifest lookup below.
        var acid = localPrefs.prefs.getString(localPrefs.acidKey, null)
        if (acid == null) {
            try {
                // The helper only holds a weak reference to its context
                val helperContext = localPrefs.contextRef.get()
                if (helperContext != null) {
                    val ai = helperContext.packageManager?.getApplicationInfo(
                        helperContext.packageName,
                        PackageManager.GET_META_DATA
                    )

                    if (ai != null) {
                        // metaData is null when the manifest declares none; the
                        // NullPointerException that follows is caught below and leaves acid null.
                        acid = ai.metaData.getString("com.pelririx.android.acid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            // Runs even when the lookup produced null, so the stored value is whatever the
            // fallback found.
            localPrefs.setAcid(acid)
        }
        // A null acid means no "acid" key appears in the payload; the same holds for apid below.
        json.put("acid", acid)

        // Same prefs-then-manifest fallback as acid, using the appIdKey entry and the apid
        // meta-data key.
        var apId = localPrefs.prefs.getString(localPrefs.appIdKey, null)
        if (apId == null) {
            try {
                val helperContext = localPrefs.contextRef.get()
                if (helperContext != null) {
                    val ai = helperContext.packageManager?.getApplicationInfo(
                        helperContext.packageName,
                        PackageManager.GET_META_DATA
                    )

                    if (ai != null) {
                        apId = ai.metaData.getString("com.pelririx.android.apid")
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

            localPrefs.setAppId(apId)
        }
        json.put("apid", apId)

        val clientId = StatsUtils.initLocalPrefs(context).clientId
        json.put("clid", clientId)

        // The literal has no "-SNAPSHOT" suffix, so bnid is sent unchanged as "stats-apk-1.0.4".
        val buildNumber = "stats-apk-1.0.4".replace("-SNAPSHOT", "")
        json.put("bnid", buildNumber)

        val packageName = context.applicationContext.packageName
        json.put("package", packageName)

        val telephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
        val networkOperator = telephonyManager!!.networkOperator

        // The operator string is the MCC followed by the MNC. For example, "310260" gives mcc 310
        // here and mnc 260 below. An empty string gives 0 for both.
        val mcc =
            if (TextUtils.isEmpty(networkOperator)) 0 else Integer.parseInt(
                networkOperator.substring(
                    0,
                    3
                )
            )
        json.put("mcc", mcc)

        val mncTelephonyManager = ContextCompat.getSystemService(context, TelephonyManager::class.java)
        val mncNetworkOperator = mncTelephonyManager!!.networkOperator

        val mnc =
            if (TextUtils.isEmpty(mncNetworkOperator)) 0 else Integer.parseInt(
                mncNetworkOperator.substring(
                    3
                )
            )
        json.put("mnc", mnc)

        // Stays null if the package lookup fails, and in that case "app-version" is left out of
        // the payload.
        var versionName: String? = null
        try {
            val pinfo = context.packageManager.getPackageInfo(context.packageName, 0)
            versionName = pinfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        json.put("app-version", versionName)

        val versionCode = StatsUtils.getAppVersionCode(context)
        json.put("app-version-code", versionCode)

        val cgid = StatsUtils.initLocalPrefs(context).cgid
        json.put("cgid", cgid)

        // Events are added exactly as given, so each element must be a value JSONArray can
        // serialize.
        val eventsJson = JSONArray()
        for (event in events) {
            eventsJson.put(event)
        }
        json.put("events", eventsJson)
    }
}
