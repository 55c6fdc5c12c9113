package ru.privador.dpc.worker

import android.app.admin.DevicePolicyManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.schedule.ScheduleEnforcer

/**
 * Periodic check of the schedule windows: loads the cached policy and lets [ScheduleEnforcer]
 * turn kiosk mode on or off for the current time.
 */
class ScheduleCheckWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // As in PolicyApplier: a policy without windows leaves the kiosk as the policy set it.
        val policy = PolicySnapshot.load(applicationContext)
        if (policy == null || policy.schedule.isNullOrEmpty()) return Result.success()
        val dpm = applicationContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = DeviceOwnerReceiver.componentName(applicationContext)
        ScheduleEnforcer(KioskManager(applicationContext, dpm, admin)).apply(policy)
        return Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "privador_schedule_check"

        fun schedule(context: Context) {
            // 15 minutes is WorkManager's shortest period.
            val request = PeriodicWorkRequestBuilder<ScheduleCheckWorker>(15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
