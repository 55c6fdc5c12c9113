// Host part (not the app's code): the platform's side of the owner's DevicePolicyManager calls that Robolectric's
// shadow leaves out, shared by the tests and the start. Reboot and wipe are recorded in [PlatformDpm.done] (the
// host cannot restart); clearApplicationUserData answers on the given executor, success for an installed package
// (the host keeps no other app's data to clear);
// an allow-list that no longer holds the package in lock task takes the device out of lock task mode; an always-on
// VPN app that is not installed is refused.
package ru.privador.host

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import java.util.concurrent.Executor

@Implements(DevicePolicyManager::class)
open class PlatformDpm : ShadowDevicePolicyManager() {
    @Implementation fun reboot(admin: ComponentName) { done += "reboot" }
    @Implementation fun wipeDevice(flags: Int) { done += "wipe" }

    @Implementation fun clearApplicationUserData(admin: ComponentName, pkg: String, executor: Executor,
        listener: DevicePolicyManager.OnClearApplicationUserDataListener) {
        val installed = runCatching { RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0) }.isSuccess
        executor.execute { listener.onApplicationUserDataCleared(pkg, installed) }
    }

    @Implementation fun setAlwaysOnVpnPackage(admin: ComponentName, pkg: String?, lockdown: Boolean, allowed: Set<String>?) {
        if (pkg != null) RuntimeEnvironment.getApplication().packageManager.getPackageInfo(pkg, 0)
    }

    @Implementation public override fun setLockTaskPackages(admin: ComponentName, packages: Array<String>) {
        super.setLockTaskPackages(admin, packages)
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(ActivityManager::class.java)!!
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE && app.packageName !in packages)
            shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
    }

    companion object { val done = mutableListOf<String>() }
}
