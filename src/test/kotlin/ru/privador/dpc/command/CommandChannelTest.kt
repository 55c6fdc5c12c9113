package ru.privador.dpc.command

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.security.MessageDigest
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.lostmode.LostModeActivity
import ru.privador.dpc.lostmode.LostModeManager
import ru.privador.dpc.remoteassist.RemoteAssistActivity
import ru.privador.dpc.service.MqttCommandService
import ru.privador.dpc.vpn.VpnProfileApplier
import ru.privador.host.Backend
import ru.privador.host.Broker
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp
import ru.privador.host.PlatformDpm
import ru.privador.host.PlatformInstallSession

/** Commands published to the device's topic on the real broker, carried out and acknowledged to the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class, shadows = [PlatformDpm::class, PlatformInstallSession::class])
class CommandChannelTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin get() = DeviceOwnerReceiver.componentName(app)
    private var service: ServiceController<MqttCommandService>? = null

    @Before fun setUp() {
        Backend.start(); Backend.reset(); Broker.start()
        PlatformDpm.done.clear()
        DeviceHost.makeDeviceOwner(app)
        DeviceHost.enrollStore(app)
    }

    @After fun tearDown() {
        service?.destroy()
    }

    private fun pump(what: String, until: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!until()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun startService() {
        service = Robolectric.buildService(MqttCommandService::class.java).create().startCommand(0, 1)
        pump("MQTT connect") { ShadowLog.getLogsForTag("MqttCommandService").any { it.msg.startsWith("MQTT connected") } }
    }

    private fun acks(id: String) = Backend.posted("commands/$id/ack").map { Json.parseToJsonElement(it).jsonObject }

    /** Waits for the command's final ack (after `acked`) and returns it. */
    private fun awaitFinal(id: String): JsonObject {
        pump("final ack of $id") { acks(id).any { it.status() != "acked" } }
        assertEquals("acked", acks(id).first().status())
        return acks(id).last()
    }

    private fun send(id: String, type: String, params: String = "{}"): JsonObject {
        Broker.publish(TOPIC, """{"id":"$id","type":"$type","params":$params}""")
        return awaitFinal(id)
    }

    private companion object { const val TOPIC = "tenant/ten-1/device/dev-1/cmd" }

    private fun assertDone(ack: JsonObject) = assertEquals(ack.error(), "done", ack.status())
    private fun JsonObject.status() = get("status")?.jsonPrimitive?.content
    private fun JsonObject.error() = get("error")?.jsonPrimitive?.content.orEmpty()

    @Test fun pendingAtStart_heartbeat_deviceCommands() {
        Backend.pendingCommandsJson = """[{"id":"p1","type":"lock"},{"id":"p2","type":"no_such_type"}]"""
        // The platform hands the token to the new admin while the device has no screen lock.
        DeviceOwnerReceiver().onReceive(app, Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED))
        startService()
        assertDone(awaitFinal("p1"))
        assertTrue((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked)
        assertTrue(acks("p2").isEmpty())
        assertTrue(Backend.awaitPost("heartbeat", 10_000)!!.contains("battery"))
        val fg = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(app.getString(ru.privador.dpc.R.string.service_notification_title),
            shadowOf(fg).contentTitle.toString())

        assertDone(send("r1", "reboot"))
        assertDone(send("w1", "wipe"))
        assertEquals(2, acks("w1").size)
        // Both are acknowledged before they run, as the device goes down with them.
        pump("reboot and wipe") { PlatformDpm.done == listOf("reboot", "wipe") }
        shadowOf((app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)).setIsDeviceSecure(true)
        assertDone(send("c1", "clear_passcode"))
    }

    @Test fun badPayloadUnknownTypeAndMissingParameters() {
        startService()
        Broker.publish(TOPIC, "{not json")
        Broker.publish(TOPIC, """{"id":"u1","type":"self_destruct"}""")
        val missing = send("m1", "send_message", """{"title":"t"}""")
        assertEquals("failed" to "missing parameter: text", missing.status() to missing.error())
        assertTrue(acks("u1").isEmpty())
        val apk = send("a1", "install_apk", """{"package_name":"com.x","url":"https://cdn.privador-mdm.ru:8443/x.apk"}""")
        assertEquals("failed", apk.status())
        assertTrue(apk.error(), apk.error().contains("sha256"))
        val noCfg = send("k1", "configure_app_config", """{"package_name":"com.x"}""")
        assertEquals("failed" to "missing parameter: config", noCfg.status() to noCfg.error())
    }

    @Test fun messageLostModeAndRemoteAssistRequest() {
        startService()
        assertDone(send("s1", "send_message", """{"text":"Верните устройство","title":"ИТ"}"""))
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val msg = nm.allNotifications.single { it.channelId == "privador_messages" }
        assertEquals("Верните устройство", shadowOf(msg).contentText.toString())

        assertDone(send("l1", "lost_mode", """{"message":"Нашли?","callback_phone":"+79001234567"}"""))
        assertTrue(LostModeManager(app).isActive)
        assertEquals("+79001234567", LostModeManager(app).phone())
        assertEquals(LostModeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertDone(send("l2", "unlock"))
        assertTrue(!LostModeManager(app).isActive)

        assertDone(send("ra1", "remote_assist_request", """{"session_id":"sess-9"}"""))
        val ra = nm.allNotifications.first { it.channelId != "privador_messages" && it.channelId != "privador_service" }
        val open = shadowOf(ra.contentIntent).savedIntent
        assertEquals(RemoteAssistActivity::class.java.name to "sess-9",
            open.component?.className to open.getStringExtra(RemoteAssistActivity.EXTRA_SESSION_ID))
    }

    @Test fun inventoryPolicyAndAttestation() {
        Backend.policiesJson = """{"policies":[{"id":"pol-1","name":"Base","version":3,
            "restrictions":{"disable_camera":true}}]}"""
        startService()
        assertDone(send("i1", "request_inventory"))
        assertTrue(Backend.posted("/inventory").single().contains("\"model\""))
        assertDone(send("ap1", "apply_policy"))
        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals("pol-1", ru.privador.dpc.policy.PolicySnapshot.load(app)?.id)
        assertDone(send("at1", "request_attestation"))
        assertTrue(Backend.posted("/attestation").single().contains("root_detector"))
    }

    @Test fun apkInstallAndUninstall() {
        val apk = "PK-command-apk".toByteArray()
        Backend.files["apps/cmd.apk"] = apk
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val installer = shadowOf(app.packageManager.packageInstaller)
        startService()
        Broker.publish(TOPIC, """{"id":"ia1","type":"install_apk","params":{"asset_id":"as-1","package_name":"com.example.cmd",
            "sha256":"$sha","url":"https://apk-store.example:8443/apps/cmd.apk"}}""")
        assertDone(awaitFinal("ia1"))
        assertEquals("com.example.cmd", app.packageManager.packageInstaller.allSessions.single().appPackageName)

        Broker.publish(TOPIC, """{"id":"un1","type":"uninstall_apk","params":{"package_name":"com.example.cmd"}}""")
        pump("uninstall") { installer.getLastUninstalledStatusReceiver("com.example.cmd") != null }
        // A command that arrives meanwhile waits: the uninstall is not cut short.
        Broker.publish(TOPIC, """{"id":"i2","type":"request_inventory"}""")
        Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle()
        // The platform's part: the uninstall reports its status.
        installer.getLastUninstalledStatusReceiver("com.example.cmd").sendIntent(app, 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
        assertDone(awaitFinal("un1"))
        assertDone(awaitFinal("i2"))
    }

    @Test fun locateWifiVpnAndAppConfig() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; accuracy = 12f; time = System.currentTimeMillis()
        })
        startService()
        assertDone(send("lo1", "locate"))
        val hb = Backend.posted("heartbeat").map { Json.parseToJsonElement(it).jsonObject }.single { "location" in it }
        assertEquals("55.75", hb["location"]!!.jsonObject["lat"].toString())

        assertDone(send("wf1", "configure_wifi", """{"ssid":"Office","security":"WPA2","password":"secret12"}"""))
        val net = (app.getSystemService(Context.WIFI_SERVICE) as WifiManager).configuredNetworks.single()
        assertEquals("\"Office\"" to "\"secret12\"", net.SSID to net.preSharedKey)

        assertDone(send("v1", "configure_vpn", """{"type":"wireguard","server":"vpn.privador-mdm.ru","port":51820}"""))
        assertEquals("vpn.privador-mdm.ru", VpnProfileApplier(app, dpm, admin).currentStatus().server)

        val cfg = send("ac1", "configure_app_config", """{"package_name":"com.corp.mail","config":{"server":"mail.corp","port":993,"ssl":true,"folders":["in","out"]}}""")
        assertDone(cfg)
        val b = dpm.getApplicationRestrictions(admin, "com.corp.mail")
        assertEquals(listOf("mail.corp", 993, true, listOf("in", "out")),
            listOf(b.getString("server"), b.getInt("port"), b.getBoolean("ssl"), b.getStringArray("folders")!!.toList()))
    }
}
