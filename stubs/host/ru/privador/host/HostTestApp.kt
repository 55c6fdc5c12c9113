// Host part of tests and the start (not the app's code): the app's Application with the Android Keystore
// stand-in installed first, for @Config(application = HostTestApp::class).
package ru.privador.host

import ru.privador.dpc.PrivadorDpcApp

class HostTestApp : PrivadorDpcApp() {
    override fun onCreate() {
        HostEnv.setUp(this)
        super.onCreate()
    }
}
