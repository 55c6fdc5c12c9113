/*
 * Picks the device mode from the policy's schedule windows using the current local weekday and
 * time, then either locks the device to the policy's kiosk apps or clears lockdown through
 * KioskManager. The first matching window wins, and no match means normal mode.
 */
package ru.privador.dpc.schedule

import android.util.Log
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import ru.privador.core.models.Policy
import ru.privador.core.models.ScheduleWindow
import ru.privador.dpc.kiosk.KioskManager

/**
 * Iterates policy.schedule to detect the current mode (kiosk vs normal)
 * based on day_of_week + time_range. Applies policy.kioskApps when kiosk.
 */
class ScheduleEnforcer(private val kiosk: KioskManager) {

    fun apply(policy: Policy) {
        // A null schedule returns before any kiosk call, so whatever lockdown state exists is left
        // as it is.
        val windows: List<ScheduleWindow> = policy.schedule ?: return
        val now = LocalDateTime.now(ZoneId.systemDefault())
        val dow = now.dayOfWeek.toMonday1() // 1-7 Mon-Sun
        val time = now.toLocalTime()
        val active = windows.firstOrNull { it.matches(dow, time) }
        val mode = active?.mode ?: "normal"
        Log.i(TAG, "schedule: dow=$dow time=$time → mode=$mode window=${active?.from}-${active?.to}")
        if (mode.lowercase() == "kiosk") {
            // Kiosk mode with an empty app list changes nothing, so it does not clear a lockdown.
            if (policy.kioskApps.isNotEmpty()) {
                runCatching { kiosk.applyKioskApps(policy.kioskApps) }
                    .onFailure { Log.w(TAG, "kiosk apply: ${it.message}") }
            }
        } else {
            // Even in non-kiosk mode, clear lockdown if there was any
            runCatching { kiosk.applyKioskApps(emptyList()) }
                .onFailure { Log.w(TAG, "kiosk clear: ${it.message}") }
        }
    }

    private fun ScheduleWindow.matches(dow: Int, time: LocalTime): Boolean {
        if (dow !in days) return false
        val from = parse(this.from) ?: return false
        val to = parse(this.to) ?: return false
        // When from equals to, as in 08:00-08:00, the else branch matches every time of that day.
        return if (to.isAfter(from)) time >= from && time < to
               // window crosses midnight (e.g. 23:00 - 07:00)
               else time >= from || time < to
    }

    private fun parse(s: String): LocalTime? = runCatching {
        val parts = s.split(":")
        // "9" parses as 09:00, while non-numeric or out-of-range parts yield null, so that window
        // never matches.
        LocalTime.of(parts[0].toInt(), if (1 < parts.size) parts[1].toInt() else 0)
    }.getOrNull()

    private fun java.time.DayOfWeek.toMonday1(): Int = value  // MONDAY=1..SUNDAY=7

    companion object { private const val TAG = "ScheduleEnforcer" }
}
