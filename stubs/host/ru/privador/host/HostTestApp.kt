// Host part of tests and the start (not the app's code): the app's Application with the Android Keystore
// stand-in installed first, for @Config(application = HostTestApp::class). It also does what a device does
// before Application.onCreate and Robolectric does not: it is online (validated Wi-Fi, which WorkManager's
// network constraints check), and it creates the manifest's androidx.startup provider, which initializes
// WorkManager and ProcessLifecycleOwner (their singletons outlive a test, so they start afresh).
package ru.privador.host

import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.privador.dpc.PrivadorDpcApp

class HostTestApp : PrivadorDpcApp() {
    override fun onCreate() {
        HostEnv.setUp(this)
        val cm = getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        InitializationProvider().attachInfo(this, packageManager.getProviderInfo(ComponentName(this, InitializationProvider::class.java), 0))
        super.onCreate()
    }
}
