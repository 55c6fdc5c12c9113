// Host part (not the app's code): the platform installer's part of a committed PackageInstaller session, which
// Robolectric's session leaves out (it reports no status): the platform reports success to the status receiver.
// PlatformUninstall: the same for an uninstall, which removes an installed package (the start's shadows).
package ru.privador.host

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class PlatformInstallSession : ShadowPackageInstaller.ShadowSession() {
    @Implementation public override fun commit(statusReceiver: IntentSender) {
        statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    }
}

@Implements(PackageInstaller::class)
class PlatformUninstall : ShadowPackageInstaller() {
    @Implementation public override fun uninstall(packageName: String, statusReceiver: IntentSender) {
        val app = RuntimeEnvironment.getApplication()
        val installed = runCatching { app.packageManager.getPackageInfo(packageName, 0) }.isSuccess
        if (installed) shadowOf(app.packageManager).deletePackage(packageName)
        statusReceiver.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS,
            if (installed) PackageInstaller.STATUS_SUCCESS else PackageInstaller.STATUS_FAILURE), null, null)
    }
}
