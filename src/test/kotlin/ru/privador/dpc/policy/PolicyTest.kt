package ru.privador.dpc.policy

import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.UserManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.core.models.LocationPolicy
import ru.privador.core.models.Policy
import ru.privador.core.models.VpnLockdownPolicy
import ru.privador.dpc.R
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.worker.reapplyOnDrift
import ru.privador.host.Backend
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp
import ru.privador.host.PlatformDpm

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class, shadows = [PlatformDpm::class])
class PolicyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = DeviceOwnerReceiver.componentName(app)

    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        DeviceHost.enrollStore(app)
    }

    @Test
    fun policyFromBackendIsAppliedAsDeviceOwnerAndCached() {
        DeviceHost.makeDeviceOwner(app)
        install("com.example.game")
        Backend.policiesJson = """{"policies":[{"id":"pol-1","name":"Base","version":3,
            "restrictions":{"disable_factory_reset":true,"disable_camera":true},
            "password":{"quality":"numeric","min_length":6},
            "blocked_packages":["com.example.game"]}]}"""

        runBlocking { CommandHandler(app).applyAssignedPolicies() }

        assertTrue(app.getSystemService(UserManager::class.java)!!.hasUserRestriction(UserManager.DISALLOW_FACTORY_RESET))
        assertTrue(dpm.getCameraDisabled(admin))
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"))
        assertEquals("pol-1", PolicySnapshot.load(app)?.id)
    }

    @Test
    fun driftFromTheSnapshotIsReapplied() {
        DeviceHost.makeDeviceOwner(app)
        install("com.example.game")
        val policy = Policy(id = "pol-2", name = "Drift", version = 1,
            restrictions = mapOf("disable_camera" to JsonPrimitive(true)),
            blockedPackages = listOf("com.example.game"))
        PolicyApplier(app, dpm, admin, KioskManager(app, dpm, admin)).apply(policy)
        assertEquals(emptyList<String>(), reapplyOnDrift(app))

        // Someone turns the camera back on and shows the blocked app.
        dpm.setCameraDisabled(admin, false)
        dpm.setApplicationHidden(admin, "com.example.game", false)

        assertEquals(2, reapplyOnDrift(app).size)
        assertTrue(dpm.getCameraDisabled(admin))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"))
    }

    @Test
    fun laterPolicyKeepsWhatItsRestrictionsAsk_showsWhatTheAllowlistHid_reportsAMissingVpnApp() {
        DeviceHost.makeDeviceOwner(app)
        install("com.example.game"); install("com.example.notes")
        val um = app.getSystemService(UserManager::class.java)!!
        val applier = PolicyApplier(app, dpm, admin, KioskManager(app, dpm, admin))
        applier.apply(Policy(id = "a", name = "Allow", version = 1, installMode = "allowlist",
            locationPolicy = LocationPolicy(disallowDisable = true)))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.notes"))

        val result = applier.apply(Policy(id = "b", name = "Block", version = 2, installMode = "blocklist",
            restrictions = mapOf("disable_install_apps" to JsonPrimitive(true)),
            blockedPackages = listOf("com.example.game"), locationPolicy = LocationPolicy(disallowDisable = false),
            vpnPolicy = VpnLockdownPolicy("com.example.vpn")))
        assertFalse(dpm.isApplicationHidden(admin, "com.example.notes"))
        assertTrue(dpm.isApplicationHidden(admin, "com.example.game"))
        assertTrue(um.hasUserRestriction(UserManager.DISALLOW_INSTALL_APPS))
        assertFalse(um.hasUserRestriction(UserManager.DISALLOW_AIRPLANE_MODE))
        assertTrue(result.failed.toString(), result.failed.any { it.startsWith("vpn_policy") })
    }

    @Test
    fun failureIsNotifiedAndItsScreenShowsTheListBehindTheServerPin() {
        // Not device owner: the policy fails as a whole.
        val policy = Policy(id = "pol-3", name = "Pinned", version = 2, hasAdminServicePin = true)
        val result = PolicyApplier(app, dpm, admin, KioskManager(app, dpm, admin)).apply(policy)
        assertEquals(listOf("not device owner"), result.failed)
        PolicySnapshot.cache(app, policy)
        PolicyFailureNotifier(app).notifyUser(policy, result.failed + "password: quality refused")

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(PolicyFailureDetailsActivity::class.java.name, intent.component?.className)

        Backend.adminPin = "2468"
        ActivityScenario.launch<PolicyFailureDetailsActivity>(intent).use {
            compose.onNode(hasSetTextAction()).performTextInput("1357")
            compose.onNodeWithText("OK").performClick()
            val wrong = app.getString(R.string.policy_fail_pin_wrong)
            compose.waitUntil(10_000) { compose.onAllNodesWithText(wrong).fetchSemanticsNodes().isNotEmpty() }

            compose.onNode(hasSetTextAction()).performTextReplacement("2468")
            compose.onNodeWithText("OK").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("quality refused").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("not device owner").assertExists()
            compose.onNodeWithText("password").assertExists()
        }
        // Both PINs were checked by the server, not on the device.
        assertEquals(2, Backend.posted("pin-verify").size)
    }
}
