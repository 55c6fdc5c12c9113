// Host part of tests and the start (not the app's code): installs the Android Keystore stand-in
// (AndroidKeyStoreProvider) before anything touches TokenStore / EncryptedSharedPreferences.
package ru.privador.host

import android.content.Context
import java.security.Security

object HostEnv {
    fun setUp(context: Context) {
        // A provider left by an earlier Robolectric sandbox holds classes of another class loader: replace it.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreProvider())
    }
}
