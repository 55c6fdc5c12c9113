package ru.privador.dpc.worker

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
import ru.privador.core.models.AttestationReport
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.integrity.RootDetector
import ru.privador.dpc.patch.AppInventoryCollector
import ru.privador.dpc.patch.OsInventoryCollector

/**
 * Daily background work:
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
        if (!app.tokenStore.isEnrolled()) return Result.success()

        val handler = CommandHandler(applicationContext)
        return try {
            // 1. re-apply effective policies
            handler.applyAssignedPolicies()

            // 2. inventory
            handler.pushInventory()

            // 2b. OS + app inventory, best-effort.
            runCatching {
                OsInventoryCollector(app.api).push()
                AppInventoryCollector(applicationContext, app.api).push()
            }.onFailure { Log.w(TAG, "M39 inventory failed: ${it.message}") }

            // 3. root/tamper attestation
            runAttestation(app)

            Result.success()
        } catch (t: Throwable) {
            Log.w(TAG, "sync failed: ${t.message}")
            Result.failure()
        }
    }

    private suspend fun runAttestation(app: PrivadorDpcApp) {
        val r = RootDetector.run()
        val status = if (r.tampered) "failed" else "passed"
        val checks = JsonObject(mapOf(
            "build_tags" to JsonPrimitive(Build.TAGS ?: ""),
            "fingerprint" to JsonPrimitive(Build.FINGERPRINT ?: "")
        ))
        val report = AttestationReport(
            provider = "root_detector",
            status = status,
            checks = checks,
            failures = r.issues
        )
        runCatching { app.api.reportAttestation(report) }
            .onFailure { Log.w(TAG, "attestation report failed: ${it.message}") }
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
