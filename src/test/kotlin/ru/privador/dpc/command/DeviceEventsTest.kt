package ru.privador.dpc.command

import android.Manifest
import android.app.Application
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.app.admin.DnsEvent
import android.app.admin.NetworkEvent
import android.app.admin.SecurityLog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowEventLog
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.service.BootReceiver
import ru.privador.dpc.service.MqttCommandService
import ru.privador.dpc.sim.SimWatcher
import ru.privador.host.Backend
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

/** The platform's log store: what DevicePolicyManager hands the device owner when a batch is ready. */
@Implements(DevicePolicyManager::class)
class LogStoreShadow : ShadowDevicePolicyManager() {
    @Implementation fun retrieveSecurityLogs(admin: ComponentName): List<SecurityLog.SecurityEvent> =
        listOf(SecurityLog.SecurityEvent(7L, ByteArray(0)).also { e ->
            SecurityLog.SecurityEvent::class.java.getDeclaredField("mEvent").apply { isAccessible = true }
                .set(e, ShadowEventLog.EventBuilder(SecurityLog.TAG_KEYGUARD_DISMISS_AUTH_ATTEMPT, arrayOf<Any>(0, 1)).build())
        })

    @Implementation fun retrieveNetworkLogs(admin: ComponentName, batchToken: Long): List<NetworkEvent> =
        listOf(DnsEvent("mail.corp", arrayOf("10.0.0.5"), 1, "com.corp.mail", 1_700_000_000_000L))
}

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class, shadows = [LogStoreShadow::class])
class DeviceEventsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun setUp() {
        Backend.start(); Backend.reset()
    }

    @Test fun bootStartsTheCommandServiceOnlyWhenEnrolled() {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedService)
        DeviceHost.enrollStore(app)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(MqttCommandService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test fun simChangeReportedOncePerChange() {
        DeviceHost.enrollStore(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val tm = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        tm.setSubscriberId("250011234567890"); tm.setSimSerialNumber("8970101"); tm.setSimOperator("25001")
        SimWatcher(app).start(app)
        val stored = app.getSharedPreferences("privador_sim", 0)
        val end = System.currentTimeMillis() + 10_000
        while (!stored.contains("last_sim") && System.currentTimeMillis() < end) Thread.sleep(20)
        tm.setSubscriberId("250029876543210"); tm.setSimSerialNumber("8970202"); tm.setSimOperator("25002")
        repeat(2) { app.sendBroadcast(Intent(SimWatcher.ACTION_SIM_STATE_CHANGED)) }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
        val body = Backend.awaitPost("sim-change", 10_000)!!
        assertTrue(body, body.contains("\"imsi\":\"250029876543210\"") && body.contains("\"operator\":\"25002\""))
        Thread.sleep(500)
        assertEquals(1, Backend.posted("sim-change").size)
    }

    @Test fun securityAndNetworkLogsPosted() {
        DeviceHost.enrollStore(app)
        DeviceHost.makeDeviceOwner(app)
        val admin = DeviceOwnerReceiver.componentName(app)
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_SECURITY_LOGS_AVAILABLE).setComponent(admin))
        val sec = Backend.awaitPost("security-log", 10_000)!!
        assertTrue(sec, sec.contains("\"tag\":${SecurityLog.TAG_KEYGUARD_DISMISS_AUTH_ATTEMPT}") && sec.contains("\"data\":[0,1]"))
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_NETWORK_LOGS_AVAILABLE).setComponent(admin)
            .putExtra(DeviceAdminReceiver.EXTRA_NETWORK_LOGS_TOKEN, 1L).putExtra(DeviceAdminReceiver.EXTRA_NETWORK_LOGS_COUNT, 1))
        val net = Backend.awaitPost("network-log", 10_000)!!
        assertTrue(net, net.contains("\"hostname\":\"mail.corp\"") && net.contains("\"addresses\":[\"10.0.0.5\"]"))
    }
}
