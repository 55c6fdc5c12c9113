// Host part of tests and the start (not the app's code): what the device and its owner do outside the app,
// making the app device owner through Robolectric's shadow, installing other apps (with a launcher entry) and
// seeding the token store as an enrolled device against the Backend and Broker stand-ins.
package ru.privador.host

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.admin.DeviceOwnerReceiver

object DeviceHost {
    fun makeDeviceOwner(context: Context) {
        val admin = DeviceOwnerReceiver.componentName(context)
        val dpm = shadowOf(context.getSystemService(DevicePolicyManager::class.java))
        dpm.setActiveAdmin(admin)
        dpm.setDeviceOwner(admin)
    }

    fun installApp(context: Context, pkg: String, label: String) {
        val pm = shadowOf(context.packageManager)
        val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    fun enrollStore(context: Context) {
        TokenStore(context).apply {
            apiBaseUrl = Backend.URL
            mqttBrokerUrl = Backend.MQTT_URL
            token = Backend.DEVICE_TOKEN
            deviceId = Backend.DEVICE_ID
            tenantId = Backend.TENANT_ID
        }
    }
}
