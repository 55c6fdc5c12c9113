// Host part of tests and the start (not the app's code): the app's Application with the Android Keystore
// stand-in installed first, for @Config(application = HostTestApp::class). It also does what Android does
// before Application.onCreate and Robolectric does not: create the manifest's androidx.startup provider, which
// initializes WorkManager and ProcessLifecycleOwner (their singletons outlive a test, so they start afresh).
package ru.privador.host

import android.content.ComponentName
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import ru.privador.dpc.PrivadorDpcApp

class HostTestApp : PrivadorDpcApp() {
    override fun onCreate() {
        HostEnv.setUp(this)
        listOf(WorkManagerImpl::class.java to "sDelegatedInstance", WorkManagerImpl::class.java to "sDefaultInstance",
            AppInitializer::class.java to "sInstance").forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
        InitializationProvider().attachInfo(this, packageManager.getProviderInfo(ComponentName(this, InitializationProvider::class.java), 0))
        super.onCreate()
    }
}
