/*
 * Installs an APK picked through the document picker. pickerIntent asks for an openable APK.
 * installFromUri then copies the chosen URI's bytes into a PackageInstaller session on the IO
 * dispatcher and commits it with a PendingIntent that broadcasts back to this package only. It
 * suspends on a ResultReceiver, matched by session id, until the installer reports. On success it
 * reads the installed version back into an InstallReport. Any exception along the way becomes a
 * failed Result and is logged.
 */
package ru.privador.dpc.jit

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/**
 * Installs an APK the user picked via the Storage Access Framework using
 * [PackageInstaller], waiting for the session result through a
 * package-scoped PendingIntent broadcast.
 *
 * Flow: SAF picker → write staging session → commit → wait for the result.
 */
class JitInstallerHandler(
    private val context: Context,
) {

    data class InstallReport(
        val packageName: String,
        val versionName: String?,
        val versionCode: Long?,
        val sizeBytes: Long,
    ) {
        /**
         * Null version fields are left out of the map rather than stored as null, and source is
         * always the fixed value "local_saf".
         */
        fun toDetails(): Map<String, Any?> = buildMap {
            put("package_name", packageName)
            versionName?.let { put("version_name", it) }
            versionCode?.let { put("version_code", it) }
            put("size_bytes", sizeBytes)
            put("source", "local_saf")
        }
    }

    /** Build an intent for SAF picking an APK. */
    fun pickerIntent(): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = MIME_APK
        // The extra MIME list lets files that a provider labels as generic octet-stream show up in
        // the picker too.
        putExtra(Intent.EXTRA_MIME_TYPES, arrayOf(MIME_APK, MIME_OCTET))
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    /**
     * Install from a SAF URI returned by [pickerIntent]. Suspends until the
     * system installer reports a result.
     */
    suspend fun installFromUri(uri: Uri): Result<InstallReport> = withContext(Dispatchers.IO) {
        runCatching {
            val resolver = context.contentResolver
            // Resolve a sane expected size for the staging path.
            val sizeHint = resolver.query(uri, null, null, null, null)?.use { cursor ->
                val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
                // The hint stays -1 when the provider returns no cursor, no row or no size column;
                // only a positive value is later passed to setSize and openWrite.
                if (idx >= 0 && cursor.moveToFirst()) cursor.getLong(idx) else -1L
            } ?: -1L

            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // setRequireUserAction is only called on API 31 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Install without asking the user for confirmation.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            if (sizeHint > 0) params.setSize(sizeHint)

            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)

            session.use { s ->
                // Copy bytes from SAF URI into the staging session.
                var copied = 0L
                resolver.openInputStream(uri)?.use { input ->
                    s.openWrite("base.apk", 0, if (sizeHint > 0) sizeHint else -1L).use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val r = input.read(buf)
                            // read returns -1 at end of stream, so any non-positive count ends the
                            // copy; copied ends up as the total byte count reported as sizeBytes.
                            if (r <= 0) break
                            out.write(buf, 0, r)
                            copied += r
                        }
                        // fsync forces the written bytes to storage before the session is
                        // committed.
                        s.fsync(out)
                    }
                } ?: error("cannot open input stream for $uri")

                // Commit with a result receiver registered against
                // our package-scoped action.
                val waiter = ResultReceiver(sessionId)
                // The receiver is registered before commit so a result broadcast that arrives
                // quickly is still caught.
                registerReceiver(waiter)
                val callback = Intent(ACTION_RESULT).setPackage(context.packageName)
                    .putExtra(EXTRA_SESSION_ID, sessionId)
                // Each commit takes a fresh request code from the shared counter (2001, 2002, …),
                // so FLAG_UPDATE_CURRENT never rewrites the extras of another pending session's
                // PendingIntent; FLAG_MUTABLE lets the installer add its status extras to the
                // broadcast.
                val pi = PendingIntent.getBroadcast(
                    context, SESSION_COUNTER.incrementAndGet(),
                    callback,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                val (status, packageName, msg) = try {
                    s.commit(pi.intentSender)
                    waiter.await()
                } finally {
                    // Wrapped in runCatching because unregisterReceiver throws if the receiver is
                    // no longer registered; this runs even when commit or await throws.
                    runCatching { context.unregisterReceiver(waiter) }
                }

                // Every status other than STATUS_SUCCESS is turned into an exception carrying the
                // status code and message.
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    error("install status=$status msg=$msg")
                }

                // With no package name in the result the report says "unknown" and carries no
                // version data.
                val v = packageName?.let { safeVersion(it) }
                InstallReport(
                    packageName = packageName ?: "unknown",
                    versionName = v?.first,
                    versionCode = v?.second,
                    sizeBytes = copied,
                )
            }
        }.onFailure { Log.w(TAG, "installFromUri failed: ${it.message}", it) }
    }

    @Suppress("DEPRECATION")
    private fun registerReceiver(r: BroadcastReceiver) {
        val filter = IntentFilter(ACTION_RESULT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(r, filter)
        }
    }

    /**
     * Returns null when the package cannot be looked up; API 33+ uses the PackageInfoFlags
     * overload.
     */
    private fun safeVersion(pkg: String): Pair<String?, Long>? = runCatching {
        @Suppress("DEPRECATION")
        val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
        } else {
            context.packageManager.getPackageInfo(pkg, 0)
        }
        val code = pi.longVersionCode
        Pair(pi.versionName, code)
    }.getOrNull()

    /**
     * Completes its deferred from the first broadcast whose session id matches, and ignores
     * broadcasts for other sessions; later complete calls have no effect, and a missing status
     * extra reads as -1.
     */
    class ResultReceiver(private val expectedSessionId: Int) : BroadcastReceiver() {
        private val deferred = CompletableDeferred<Triple<Int, String?, String?>>()

        @Suppress("DEPRECATION")
        override fun onReceive(context: Context?, intent: Intent?) {
            val sid = intent?.getIntExtra(EXTRA_SESSION_ID, -1) ?: -1
            if (sid != expectedSessionId) return
            val status = intent?.getIntExtra(PackageInstaller.EXTRA_STATUS, -1) ?: -1
            val packageName = intent?.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            val message = intent?.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
            deferred.complete(Triple(status, packageName, message))
        }

        suspend fun await(): Triple<Int, String?, String?> = deferred.await()
    }

    private companion object {
        const val TAG = "JitInstallerHandler"
        const val MIME_APK = "application/vnd.android.package-archive"
        const val MIME_OCTET = "application/octet-stream"
        const val ACTION_RESULT = "ru.privador.dpc.JIT_INSTALL_RESULT"
        const val EXTRA_SESSION_ID = "jit_session_id"
        /**
         * Held in the companion, so every handler instance in the process shares the same counter.
         */
        val SESSION_COUNTER = AtomicInteger(2000)
    }
}
