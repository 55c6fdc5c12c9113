package ru.privador.dpc.worker

import android.app.Application
import android.app.admin.DevicePolicyManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.privador.core.models.Policy
import ru.privador.core.models.ScheduleWindow
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.host.Backend
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class WorkersTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        DeviceHost.enrollStore(app)
        DeviceHost.makeDeviceOwner(app)
    }

    @Test
    fun dailySyncPostsInventoryOsAppsAndAttestation() {
        // The host's part: the device is online (the worker waits for a validated network).
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        DailySyncWorker.schedule(app)

        val attestation = Backend.awaitPost("/devices/me/attestation", 30_000)
        assertNotNull(attestation)
        val report = Json.parseToJsonElement(attestation!!).jsonObject
        assertEquals("root_detector", report["method"]?.jsonPrimitive?.content)
        assertTrue(report.containsKey("status") && report.containsKey("quote"))
        val inventory = Json.parseToJsonElement(Backend.posted("/devices/me/inventory").single()).jsonObject
        assertTrue(inventory["attributes"]!!.jsonObject.containsKey("apps"))
        assertTrue(Backend.posted("/inventory/os").single().contains("security_patch_level"))
        assertTrue(Backend.posted("/inventory/apps").single().contains(app.packageName))
        assertTrue(Backend.requests.any { it.method == "GET" && it.path.endsWith("/devices/me/policies") })
    }

    @Test
    fun scheduleCheckTurnsKioskOnInsideTheCachedPolicysWindow() {
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val now = LocalTime.now()
        PolicySnapshot.cache(app, Policy(id = "pol-5", name = "Shift", version = 1, kioskApps = listOf("com.example.pos"),
            schedule = listOf(ScheduleWindow((1..7).toList(), now.minusHours(1).format(hhmm), now.plusHours(1).format(hhmm)))))
        val kiosk = KioskManager(app, app.getSystemService(DevicePolicyManager::class.java)!!, DeviceOwnerReceiver.componentName(app))

        ScheduleCheckWorker.schedule(app)

        val end = System.currentTimeMillis() + 30_000
        while (kiosk.allowedPackages().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals(listOf("com.example.pos"), kiosk.allowedPackages())
        assertTrue(kiosk.isEnabled())
    }
}
