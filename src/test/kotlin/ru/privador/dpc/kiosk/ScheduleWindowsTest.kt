package ru.privador.dpc.kiosk

import android.app.Application
import android.app.admin.DevicePolicyManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.privador.core.models.Policy
import ru.privador.core.models.ScheduleWindow
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.schedule.ScheduleEnforcer
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class ScheduleWindowsTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val savedZone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(savedZone)

    /** Moves the default time zone so that the local clock reads [hhmm] (to the minute). */
    private fun clockAt(hhmm: String) {
        val diff = Math.floorMod(
            (LocalTime.parse(hhmm).toSecondOfDay() - LocalTime.now(ZoneOffset.UTC).toSecondOfDay()) / 60 + 720, 1440) - 720
        val sign = if (diff < 0) "-" else "+"
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(sign, abs(diff) / 60, abs(diff) % 60)))
    }

    private fun kioskAppsAt(hhmm: String, from: String, to: String): List<String> {
        DeviceHost.makeDeviceOwner(app)
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val kiosk = KioskManager(app, dpm, DeviceOwnerReceiver.componentName(app))
        val policy = Policy(id = "p1", name = "schedule", version = 1, kioskApps = listOf("com.example.pos"),
            schedule = listOf(ScheduleWindow(days = (1..7).toList(), from = from, to = to)))
        clockAt(hhmm)
        ScheduleEnforcer(kiosk).apply(policy)
        return if (kiosk.isEnabled()) kiosk.allowedPackages() else emptyList()
    }

    @Test
    fun kioskInsideWindowsOnlyIncludingAcrossMidnight() {
        val on = listOf("com.example.pos")
        assertEquals(on, kioskAppsAt("12:00", "09:00", "18:00"))
        assertEquals(emptyList<String>(), kioskAppsAt("20:00", "09:00", "18:00"))
        assertEquals(on, kioskAppsAt("23:30", "22:00", "06:00"))
        assertEquals(on, kioskAppsAt("02:00", "22:00", "06:00"))
        assertEquals(emptyList<String>(), kioskAppsAt("12:00", "22:00", "06:00"))
    }
}
