/*
 * Stand-in for the Play Store's install-referrer service, a host program that Robolectric lacks.
 * It registers a Play Store package and its referrer service with Robolectric's package manager
 * and binds the service to a binder that hands back the referrer the run chooses, so that the
 * real InstallReferrerClient connects and answers OK.
 */
package stubs

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object InstallReferrerStandIn {
    fun install(app: Application, referrer: String) {
        val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packageManager = shadowOf(app.packageManager)
        // The client wants Play Store 8.3.73 or later.
        packageManager.installPackage(PackageInfo().apply { packageName = service.packageName; longVersionCode = 80837300L })
        packageManager.addServiceIfNotPresent(service)
        packageManager.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        shadowOf(app).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        })
    }
}
