package ru.privador.dpc.kiosk

import android.app.ActivityManager
import android.app.Application
import android.app.admin.DevicePolicyManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class KioskTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin get() = DeviceOwnerReceiver.componentName(app)

    private fun install(pkg: String, label: String) = DeviceHost.installApp(app, pkg, label)

    @Before
    fun owner() = DeviceHost.makeDeviceOwner(app)

    @Test
    fun launcherShowsGridOfAllowedAppsInLockTask() {
        install("com.example.pos", "Касса")
        install("com.example.scan", "Сканер")
        install("com.example.other", "Чужое")
        val kiosk = KioskManager(app, dpm, admin)
        kiosk.applyKioskApps(listOf("com.example.pos", "com.example.scan", "com.example.absent"))

        assertEquals(setOf("com.example.pos", "com.example.scan", "com.example.absent", app.packageName),
            dpm.getLockTaskPackages(admin).toSet())
        assertTrue(kiosk.isEnabled())

        ActivityScenario.launch(KioskLauncherActivity::class.java).use { sc ->
            compose.onNodeWithText("Касса").assertIsDisplayed()
            compose.onNodeWithText("Сканер").assertIsDisplayed()
            compose.onNodeWithText("Чужое").assertDoesNotExist()
            assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED,
                app.getSystemService(ActivityManager::class.java)!!.lockTaskModeState)
            sc.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertFalse(it.isFinishing)
            }
            compose.onNodeWithText("Сканер").performClick()
            assertEquals("com.example.scan", shadowOf(app).nextStartedActivity.component?.packageName)
        }
    }

    @Test
    fun emptyListClearsKiosk() {
        val kiosk = KioskManager(app, dpm, admin)
        kiosk.applyKioskApps(listOf("com.example.pos"))
        kiosk.applyKioskApps(emptyList())
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertFalse(kiosk.isEnabled())
        assertEquals(emptyList<String>(), kiosk.allowedPackages())
    }
}
