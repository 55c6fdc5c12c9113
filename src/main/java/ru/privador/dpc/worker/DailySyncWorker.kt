package ru.privador.dpc.worker

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.AttestationReport
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.integrity.RootDetector
import ru.privador.dpc.kiosk.KioskManager
import ru.privador.dpc.patch.AppInventoryCollector
import ru.privador.dpc.patch.OsInventoryCollector
import ru.privador.dpc.policy.PolicyApplier
import ru.privador.dpc.policy.PolicyDriftDetector
import ru.privador.dpc.policy.PolicySnapshot

/**
 * Daily background work:
 *  0. re-apply the cached policy on drift;
 *  1. re-apply effective policies;
 *  2. push the inventory, then the OS + app inventory;
 *  3. report a root/tamper attestation.
 *
 * OS/app inventory and attestation failures are only logged; any other failure
 * makes the run return a failure result.
 */
class DailySyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as PrivadorDpcApp
        if (!app.tokenStore.isEnrolled) return Result.success()

        val handler = CommandHandler(applicationContext)
        return try {
            // 0. drift: reapply the cached policy where the device no longer matches it
            reapplyOnDrift(applicationContext)

            // 1. re-apply effective policies
            handler.applyAssignedPolicies()

            // 2. inventory
            handler.pushInventory()

            // 2b. OS + app inventory, best-effort.
            runCatching {
                OsInventoryCollector(app.api).push()
                AppInventoryCollector(applicationContext, app.api).push()
            }.onFailure { Log.w(TAG, "inventory failed: ${it.message}") }

            // 3. root/tamper attestation
            reportAttestation(applicationContext, app.api)

            Result.success()
        } catch (t: Throwable) {
            Log.w(TAG, "sync failed: ${t.message}")
            // A network error is tried again with the backoff; any other ends this run.
            if (t is java.io.IOException) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val TAG = "DailySyncWorker"
        private const val UNIQUE_NAME = "privador_daily_sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<DailySyncWorker>(24, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.MINUTES)
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
        }
    }
}

/**
 * The attestation part of the daily sync: [RootDetector] → [AttestationReport] → the backend.
 * The worker calls it, and so does the `request_attestation` command.
 */
suspend fun reportAttestation(context: Context, api: PrivadorApi) {
    val r = RootDetector.run()
    val status = if (r.tampered) "failed" else "passed"
    val checks = JsonObject(mapOf(
        "build_tags" to JsonPrimitive(Build.TAGS ?: ""),
        "fingerprint" to JsonPrimitive(Build.FINGERPRINT ?: "")
    ))
    val report = AttestationReport(
        method = "root_detector",
        status = status,
        quote = checks,
        issues = r.issues
    )
    runCatching { api.reportAttestation(report) }
        .onFailure { Log.w("DailySyncWorker", "attestation report failed: ${it.message}") }
}

/**
 * Compares the live DevicePolicyManager state with the cached [PolicySnapshot] and reapplies the
 * snapshot when they differ. Returns the drift found (empty when none or when nothing is cached).
 */
fun reapplyOnDrift(context: Context): List<String> {
    val policy = PolicySnapshot.load(context) ?: return emptyList()
    val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    val admin = DeviceOwnerReceiver.componentName(context)
    val drift = PolicyDriftDetector(context, dpm, admin).detect(policy)
    if (drift.isNotEmpty()) {
        Log.i("DailySyncWorker", "policy ${policy.id} drifted, reapplying: $drift")
        PolicyApplier(context, dpm, admin, KioskManager(context, dpm, admin)).apply(policy)
    }
    return drift
}
