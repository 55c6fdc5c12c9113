package ru.privador.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.privador.core.auth.TokenStore
import ru.privador.host.HostEnv
import java.io.File

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class TokenStoreTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = HostEnv.setUp(ctx)

    @Test fun credentialsSurviveANewStoreAndAreEncryptedOnDisk() {
        TokenStore(ctx).apply {
            token = "jwt-secret-1"; deviceId = "dev-9"; tenantId = "ten-9"
            apiBaseUrl = "https://api.privador-mdm.ru"; mqttBrokerUrl = "mqtts://mqtt.privador-mdm.ru:8883"
            userAccount = "Иванов И." to "driver"
        }
        val again = TokenStore(ctx)
        assertTrue(again.isEnrolled)
        assertEquals("jwt-secret-1", again.token)
        assertEquals("ten-9", again.tenantId)
        assertEquals("mqtts://mqtt.privador-mdm.ru:8883", again.mqttBrokerUrl)
        assertEquals("Иванов И." to "driver", again.userAccount)
        val file = File(ctx.dataDir, "shared_prefs/privador_secure.xml").readText()
        assertFalse(file.contains("jwt-secret-1") || file.contains("device_jwt"))

        again.clear()
        assertFalse(TokenStore(ctx).isEnrolled)
        assertNull(TokenStore(ctx).userAccount)
    }

    @Test fun enrolledNeedsBothTokenAndDevice() {
        val store = TokenStore(ctx)
        store.token = "t"
        assertFalse(store.isEnrolled)
        store.deviceId = ""
        assertFalse(store.isEnrolled)
    }
}
