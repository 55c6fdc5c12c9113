package ru.privador.dpc.vpn

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.net.LinkAddress
import java.net.InetAddress
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import ru.privador.core.models.VpnConfig
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class PrivadorVpnServiceTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val applier get() = VpnProfileApplier(app, dpm, DeviceOwnerReceiver.componentName(app))

    private val wg = """
        [Interface]
        PrivateKey = cHJpdmF0ZWtleXByaXZhdGVrZXlwcml2YXRla2V5MDA=
        Address = 10.8.0.2/32, fd00::2/128
        DNS = 10.8.0.1
        MTU = 1380

        [Peer]
        PublicKey = cHVibGlja2V5cHVibGlja2V5cHVibGlja2V5cHViMDA=
        AllowedIPs = 10.8.0.0/24, 192.168.10.0/24
        Endpoint = vpn.privador-mdm.ru:51820
    """.trimIndent()

    @Test
    fun wireGuardProfileStartsServiceThatBuildsTheInterface() {
        DeviceHost.makeDeviceOwner(app)
        applier.applyStub("pol-1", VpnConfig(type = "wireguard", rawConfig = wg))
        val start = shadowOf(app).nextStartedService
        assertEquals(PrivadorVpnService::class.java.name, start.component?.className)

        val svc = Robolectric.buildService(PrivadorVpnService::class.java, start).create().startCommand(0, 1).get()
        // The platform's builder hands addresses and routes to its config at establish().
        val builder = svc.buildInterface(svc.Builder(), wg).also { it.establish() }
        val cfg = ReflectionHelpers.getField<Any>(builder, "mConfig")
        assertEquals(listOf(InetAddress.getByName("10.8.0.2") to 32, InetAddress.getByName("fd00::2") to 128),
            ReflectionHelpers.getField<List<LinkAddress>>(cfg, "addresses").map { it.address to it.prefixLength })
        assertEquals(listOf("10.8.0.1"), ReflectionHelpers.getField<List<String>>(cfg, "dnsServers"))
        assertEquals(1380, ReflectionHelpers.getField<Int>(cfg, "mtu"))
        assertEquals(listOf("10.8.0.0/24", "192.168.10.0/24"),
            ReflectionHelpers.getField<List<android.net.RouteInfo>>(cfg, "routes").map { it.destination.toString() })
    }

    @Test
    fun refusedWhenNotDeviceOwner() {
        applier.applyStub("pol-1", VpnConfig(type = "wireguard", rawConfig = wg))
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(PrivadorVpnService.startIfPermitted(app, dpm, DeviceOwnerReceiver.componentName(app)))
        assertEquals("wireguard", applier.currentStatus().type)
    }
}
