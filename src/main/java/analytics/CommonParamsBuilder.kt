/*
 * Fills a JsonBuilder with per-device and per-app parameters when invoked as a function. The
 * values come from StatsUtils preferences, the Build release string, the telephony network
 * operator and the package manager. A non-null constructor referral or advertisingId overrides the
 * stored value; otherwise the stored one is used. Each invoke rereads every source, so repeated
 * calls reflect the current state.
 */
package analytics

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.content.ContextCompat
import app.stats.dispatch.StatsUtils

class CommonParamsBuilder(
    val context: Context,
    val referral: String?,
    val advertisingId: String?
) : ((JsonBuilder) -> Unit) {
    override fun invoke(configOptions: JsonBuilder) {
        configOptions.put("cgid", StatsUtils.initLocalPrefs(context).cgid)
        configOptions.put("am", StatsUtils.deviceInfo())
        configOptions.put("av", Build.VERSION.RELEASE)
        configOptions.put("acid", StatsUtils.initLocalPrefs(context).acid)
        configOptions.put("apid", StatsUtils.initLocalPrefs(context).appId)
        configOptions.put("clid", StatsUtils.initLocalPrefs(context).clientId)
        configOptions.put("bnid", "stats-apk-1.0.4".replace("-SNAPSHOT", ""))
        configOptions.put("package", context.applicationContext.packageName)

        //referal url
        var referral = referral
        // A null constructor referral falls back to the stored install referrer, which may itself
        // be null.
        if (referral == null) {
            referral = StatsUtils.initLocalPrefs(context).installReferrer
        }
        configOptions.put("referral", referral)

        val telephonyManager: TelephonyManager =
            ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val networkOperator = telephonyManager.networkOperator

        // The network operator is read as three digits of MCC followed by the MNC, so "310260"
        // gives mcc 310 and mnc 260; an empty operator leaves both at 0.
        var mcc = 0
        if (!TextUtils.isEmpty(networkOperator)) {
            mcc = networkOperator.substring(0, 3).toInt()
        }
        configOptions.put("mcc", mcc)

        val mncTelephonyManager: TelephonyManager =
            ContextCompat.getSystemService(context, TelephonyManager::class.java)!!
        val mncNetworkOperator = mncTelephonyManager.networkOperator

        var mnc = 0
        if (!TextUtils.isEmpty(mncNetworkOperator)) {
            mnc = mncNetworkOperator.substring(3).toInt()
        }
        configOptions.put("mnc", mnc)

        //app version and and version code
        var version: String? = null
        // If the package lookup fails, version stays null and "app-version" is still written.
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            version = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        configOptions.put("app-version", version)
        configOptions.put("app-version-code", StatsUtils.getAppVersionCode(context))

        //adv id
        var advertisingId = advertisingId
        // Uses the same fallback as referral, but with the stored advertisingId.
        if (advertisingId == null) {
            advertisingId = StatsUtils.initLocalPrefs(context).advertisingId
        }
        configOptions.put("advid", advertisingId)
    }
}
