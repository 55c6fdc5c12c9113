package ru.privador.dpc.jit

import android.app.Activity
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPackageInstaller
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.jit.JitServiceAction.DEBUG_LOGS
import ru.privador.dpc.jit.JitServiceAction.EXIT_KIOSK
import ru.privador.dpc.jit.JitServiceAction.INSTALL_APK
import ru.privador.dpc.jit.JitServiceAction.OPEN_SETTINGS
import ru.privador.dpc.jit.JitServiceAction.REBOOT
import ru.privador.dpc.jit.JitServiceAction.RESTART_APP
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.service.MqttCommandService
import ru.privador.host.Backend
import ru.privador.host.Broker
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp
import ru.privador.host.PlatformDpm

/** JIT service mode: sessions from the admin topic on the real broker, the PIN-gated screen, actions reported to the backend stand-in. */
@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class, shadows = [JitServiceModeTest.InstallingSession::class, PlatformDpm::class])
class JitServiceModeTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: PrivadorDpcApp get() = ApplicationProvider.getApplicationContext()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = DeviceOwnerReceiver.componentName(app)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var service: ServiceController<MqttCommandService>? = null

    /** The platform installer's part, which Robolectric's session leaves out: a committed session reports success. */
    @Implements(PackageInstaller.Session::class)
    class InstallingSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        public override fun commit(statusReceiver: IntentSender) {
            statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "com.example.local"), null, null)
        }
    }

    @Before fun setUp() {
        Backend.start(); Backend.reset(); Broker.start()
        Backend.adminPin = "2468"; PlatformDpm.done.clear()
        DeviceHost.makeDeviceOwner(app)
        DeviceHost.enrollStore(app)
    }

    @After fun tearDown() { service?.destroy() }

    private fun str(id: Int) = app.getString(id)
    private fun grant(sid: String, ttlSec: Long, vararg allowed: String) =
        """{"action":"grant","session_id":"$sid","expires_at":"${Instant.now().plusSeconds(ttlSec)}",""" +
            """"allowed_actions":[${allowed.joinToString(",") { "\"$it\"" }}]}"""
    private fun handle(payload: String) = runBlocking { app.jitManager.handle(Json.parseToJsonElement(payload).jsonObject) }

    private fun reports() = Backend.posted("jit-admin/action").map { Json.parseToJsonElement(it).jsonObject }
    private fun JsonObject.action() = get("action")!!.jsonPrimitive.content
    private fun JsonObject.detail(key: String) = get("details")!!.jsonObject[key]?.jsonPrimitive?.content

    private fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
    private fun awaitReport(action: String): JsonObject {
        await(action) { reports().any { it.action() == action } }
        return reports().last { it.action() == action }
    }
    private fun waitShown(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    private fun button(a: JitServiceAction): SemanticsNodeInteraction = compose.onNode(hasContentDescription(str(a.a11yDescFor())) and hasClickAction())
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    private fun enterPin(pin: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        dialogButton(str(R.string.status_pin_submit)).performClick()
    }

    @Test fun grantOverBroker_notificationOpensPinGatedScreen_revokeEnds() {
        service = Robolectric.buildService(MqttCommandService::class.java).create().startCommand(0, 1)
        await("MQTT connect") { ShadowLog.getLogsForTag("MqttCommandService").any { it.msg.startsWith("MQTT connected") } }
        val topic = "admin/ten-1/device/dev-1/jit"
        Broker.publish(topic, """{"action":"grant","session_id":"no-ttl","allowed_actions":["reboot"]}""")
        Broker.publish(topic, grant("s1", 600, "reboot", "restart_app:com.example.target", "debug_logs"))
        val started = awaitReport("service_mode_started")
        assertEquals("s1", started["session_id"]!!.jsonPrimitive.content)
        assertEquals(1, reports().size) // the grant without expires_at started nothing

        val tap = shadowOf(notifications.getNotification(JitSessionManager.NOTIF_ID).contentIntent).savedIntent
        assertEquals(JitServiceActivity::class.java.name, tap.component?.className)
        ActivityScenario.launch<JitServiceActivity>(tap).use {
            enterPin("1111")
            waitShown(str(R.string.status_pin_wrong))
            compose.onNodeWithText(str(R.string.jit_screen_title)).assertDoesNotExist()
            enterPin("2468")
            waitShown(str(R.string.jit_screen_title))
            listOf(REBOOT, RESTART_APP, DEBUG_LOGS).forEach { button(it).assertExists() }
            listOf(INSTALL_APK, EXIT_KIOSK, OPEN_SETTINGS).forEach { button(it).assertDoesNotExist() }

            button(REBOOT).performClick()
            compose.mainClock.advanceTimeBy(6_000) // the confirm countdown
            dialogButton(str(R.string.jit_confirm_reboot_proceed)).performClick()
            awaitReport("reboot")
            assertEquals(listOf("reboot"), PlatformDpm.done)
            waitShown(str(R.string.jit_result_reboot_scheduled))

            Broker.publish(topic, """{"action":"revoke","session_id":"s1"}""")
            assertEquals("revoke", awaitReport("service_mode_ended").detail("reason"))
            waitShown(str(R.string.jit_session_inactive))
        }
        assertNull(notifications.getNotification(JitSessionManager.NOTIF_ID))
    }

    @Test fun eachActionCarriedOutAndReported_kioskBackAtSessionEnd() {
        val target = ApplicationInfo().apply { packageName = "com.example.target"; nonLocalizedLabel = "Target" }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = target.packageName; applicationInfo = target })
        KioskManager(app, dpm, admin).applyKioskApps(listOf("com.example.kiosk"))
        handle(grant("s2", 600, "reboot", "restart_app", "install_apk", "exit_kiosk", "debug_logs", "open_settings"))

        ActivityScenario.launch<JitServiceActivity>(Intent(app, JitServiceActivity::class.java)).use { sc ->
            enterPin("2468")
            waitShown(str(R.string.jit_screen_title))

            button(OPEN_SETTINGS).performClick()
            awaitReport("open_settings")
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.any { it.action == Settings.ACTION_SETTINGS })

            button(RESTART_APP).performClick()
            compose.onNode(hasText("com.example.target") and hasAnyAncestor(isDialog())).performClick()
            dialogButton(str(R.string.jit_confirm_restart_app_proceed)).performClick()
            val restart = awaitReport("restart_app")
            assertEquals("com.example.target" to "true", restart.detail("target_package") to restart.detail("cleared"))

            val apk = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Alocal.apk")
            shadowOf(app.contentResolver).registerInputStream(apk, ByteArrayInputStream(ByteArray(4096) { it.toByte() }))
            button(INSTALL_APK).performClick()
            var activity: Activity? = null
            sc.onActivity { activity = it }
            compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            sc.onActivity { shadowOf(it).receiveResult(pick, Activity.RESULT_OK, Intent().setData(apk)) }
            assertEquals("com.example.local", awaitReport("install_apk").detail("package"))
            waitShown(str(R.string.jit_result_install_apk_ok))

            button(EXIT_KIOSK).performClick()
            dialogButton(str(R.string.jit_confirm_exit_kiosk_proceed)).performClick()
            assertEquals("true", awaitReport("exit_kiosk").detail("ok"))
            assertEquals(0, dpm.getLockTaskPackages(admin).size)
            shadowOf(dpm).setDeviceOwner(null) // no longer owner: the kiosk cannot be left, and the screen says so
            button(EXIT_KIOSK).performClick()
            dialogButton(str(R.string.jit_confirm_exit_kiosk_proceed)).performClick()
            await("refused exit") { reports().count { it.action() == "exit_kiosk" } == 2 }
            assertEquals("false", reports().last { it.action() == "exit_kiosk" }.detail("ok"))
            compose.mainClock.advanceTimeBy(5_000)
            waitShown(str(R.string.jit_result_exit_kiosk_fail))
            DeviceHost.makeDeviceOwner(app)
            shadowOf(app).checkActivities(true) // no file picker to open: the install fails instead of waiting
            button(INSTALL_APK).performClick()
            compose.mainClock.advanceTimeBy(5_000)
            waitShown(str(R.string.jit_result_install_apk_fail))
            shadowOf(app).checkActivities(false)

            button(DEBUG_LOGS).performClick()
            dialogButton(str(R.string.jit_action_debug_logs)).performClick()
            assertTrue(awaitReport("debug_logs").detail("logs_b64")!!.isNotEmpty())
        }
        handle("""{"action":"revoke","session_id":"s2"}""")
        assertEquals(setOf("com.example.kiosk", app.packageName), dpm.getLockTaskPackages(admin).toSet())
    }

    @Test fun actionOutsideTheSessionRefused_localTtlAndExpireEndIt() {
        handle(grant("s3", 2, "reboot", "restart_app:com.example.target"))
        val screen = Robolectric.buildActivity(JitServiceActivity::class.java).setup()
        runBlocking {
            assertNull(screen.get().runAction(OPEN_SETTINGS, "open_settings"))
            assertNull(screen.get().runAction(RESTART_APP, "restart_app:com.example.other"))
        }
        screen.destroy()
        await("local TTL end") { app.jitStore.current.value == null && notifications.getNotification(JitSessionManager.NOTIF_ID) == null }
        assertEquals(listOf("service_mode_started", "service_mode_ended"), reports().map { it.action() })
        assertEquals("local_ttl", reports().last().detail("reason"))

        handle(grant("s4", 600, "reboot"))
        handle("""{"action":"revoke","session_id":"s3"}""") // an older session's end leaves s4 as it is
        assertEquals("s4", app.jitStore.current.value?.sessionId)
        handle("""{"action":"expire","session_id":"s4"}""")
        assertEquals("expire", reports().last().detail("reason"))
        assertNull(app.jitStore.current.value)
    }
}
