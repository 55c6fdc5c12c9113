// Host part (not the app's code): the platform installer's part of a committed PackageInstaller session, which
// Robolectric's session leaves out (it reports no status): the platform reports success to the status receiver.
package ru.privador.host

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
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
