/*
 * Downloads an APK over HTTPS from an allow-listed host, checks it against an expected SHA-256,
 * installs it through a PackageInstaller session, and also uninstalls packages. downloadAndInstall
 * runs on the IO dispatcher and calls download, then sha256Hex, then installSession, deleting the
 * cached file afterwards whatever happens. Install and uninstall each register a result receiver
 * before sending the request, suspend on a CompletableDeferred handed to that receiver, and
 * unregister it afterwards. Exceptions end up inside the returned Result rather than propagating
 * to the caller.
 */
package ru.privador.dpc.installer

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Скачивает APK и ставит через PackageInstaller Session API.
 */
class ApkInstaller(private val context: Context) {

    // Хосты, с которых разрешено скачивать APK; проверяется в validateDownloadUrl().
    companion object {
        private const val ACTION_INSTALL_RESULT = "ru.privador.dpc.INSTALL_RESULT"
        private const val ACTION_UNINSTALL_RESULT = "ru.privador.dpc.UNINSTALL_RESULT"
        private const val TAG = "ApkInstaller"
        /**
         * Subdomains are accepted too: "cdn.apk-store.example" passes validateDownloadUrl, but
         * "evilapk-store.example" fails because the suffix match requires a leading dot.
         */
        private val ALLOWED_DOWNLOAD_DOMAINS = setOf(
            "apk-store.example",
        )
        /**
         * Three redirect hops are allowed; the fourth 3xx response throws.
         */
        private const val MAX_REDIRECTS = 3
        /**
         * Gives each uninstall PendingIntent its own request code, starting at 1001. With
         * FLAG_UPDATE_CURRENT, calls that reused a code would share and overwrite one
         * PendingIntent.
         */
        private val REQ_COUNTER = AtomicInteger(1000)
    }

    // Ручная обработка редиректов: каждый hop в redirect-цепочке
    // проверяется через validateDownloadUrl().
    private fun download(urlStr: String): File {
        validateDownloadUrl(urlStr)

        var conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 60000
            // Automatic following is off so that every hop goes through validateDownloadUrl in the
            // loop below.
            instanceFollowRedirects = false
            requestMethod = "GET"
        }
        var redirectCount = 0
        while (true) {
            val code = conn.responseCode
            if (code in 300..399) {
                if (++redirectCount > MAX_REDIRECTS) {
                    conn.disconnect()
                    throw IllegalStateException("download too many redirects ($redirectCount)")
                }
                val loc = conn.getHeaderField("Location") ?: run {
                    conn.disconnect()
                    throw IllegalStateException("redirect $code without Location header")
                }
                val absolute = URL(URL(urlStr), loc).toString()
                // Checked before connecting, so a redirect to plain HTTP or an unlisted host
                // throws IllegalArgumentException and nothing is fetched from it.
                validateDownloadUrl(absolute)
                conn.disconnect()
                conn = (URL(absolute).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 30000
                    readTimeout = 60000
                    instanceFollowRedirects = false
                    requestMethod = "GET"
                }
                continue
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw IllegalStateException("download HTTP $code")
            }
            break
        }
        // The random name keeps concurrent downloads from colliding in cacheDir.
        val out = File(context.cacheDir, "apk-${UUID.randomUUID()}.apk")
        conn.inputStream.use { input -> out.outputStream().use { output -> input.copyTo(output) } }
        conn.disconnect()
        Log.d(TAG, "downloaded ${out.length()} bytes → ${out.absolutePath}")
        return out
    }

    private suspend fun installSession(file: File, pkg: String) {
        val pi = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(pkg)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and above this asks to skip the user prompt. Whether the prompt is
                // actually skipped is decided by the system.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = pi.createSession(params)
        val session = pi.openSession(sessionId)
        try {
            file.inputStream().use { input ->
                session.openWrite("base.apk", 0, file.length()).use { output ->
                    input.copyTo(output)
                    // Flushes the written bytes to disk before the session is committed.
                    session.fsync(output)
                }
            }
            // Ждём через broadcast результат.
            val resultDeferred = kotlinx.coroutines.CompletableDeferred<Pair<Int, String?>>()
            val receiver = InstallResultReceiver(resultDeferred)
            // Registered before commit so the result broadcast cannot arrive while no receiver
            // exists.
            registerResultReceiver(receiver, ACTION_INSTALL_RESULT)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // Using sessionId as the request code keeps concurrent installs from overwriting each
            // other's PendingIntent. FLAG_MUTABLE lets the installer add status extras to the
            // intent.
            val resultIntent = PendingIntent.getBroadcast(
                context,
                sessionId,
                Intent(ACTION_INSTALL_RESULT).setPackage(context.packageName),
                flags,
            )
            session.commit(resultIntent.intentSender)
            try {
                // Suspends until the receiver completes the deferred. There is no timeout.
                val (status, message) = resultDeferred.await()
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    throw IllegalStateException("install status=$status msg=$message")
                }
            } finally {
                // Wrapped in runCatching because unregisterReceiver throws if the receiver is not
                // registered.
                runCatching { context.unregisterReceiver(receiver) }
            }
        } catch (t: Throwable) {
            // Abandons the staged session on any failure, including a bad status or cancellation,
            // then rethrows so the outer runCatching records the error.
            runCatching { session.abandon() }; throw t
        } finally {
            session.close()
        }
    }

    private fun registerResultReceiver(receiver: BroadcastReceiver, action: String) {
        val filter = IntentFilter(action)
        // From API 33, receivers registered at runtime need an explicit export flag. NOT_EXPORTED
        // is enough because the result intents target this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters.
     */
    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    // HTTPS-only + проверка хоста по allow-list.
    private fun validateDownloadUrl(urlStr: String) {
        val uri = Uri.parse(urlStr)
        require(uri.scheme?.equals("https", ignoreCase = true) == true) {
            "download URL must be HTTPS, got: ${uri.scheme}"
        }
        // A missing host becomes the empty string, which matches no allowed domain.
        val host = uri.host?.lowercase().orEmpty()
        require(ALLOWED_DOWNLOAD_DOMAINS.any { host == it || host.endsWith(".$it") }) {
            "download host '$host' not in allow-list"
        }
    }

    suspend fun downloadAndInstall(
        url: String,
        expectedPackage: String,
        expectedSha256: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val file = download(url)
            try {
                // Без sha256 не ставим.
                if (expectedSha256.isNullOrBlank()) {
                    throw IllegalStateException(
                        "missing sha256 checksum — refusing to install untrusted APK"
                    )
                }
                val actual = sha256Hex(file)
                // The comparison is case-insensitive and trims the expected value, so " ABCD… "
                // matches "abcd…".
                if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                    throw IllegalStateException(
                        "sha256 mismatch: expected=$expectedSha256 actual=$actual"
                    )
                }
                installSession(file, expectedPackage)
            } finally {
                // Runs on success and on failure, so no APK stays in the cache.
                file.delete()
            }
        }
    }

    suspend fun uninstall(pkg: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val pi = context.packageManager.packageInstaller
            val sender = PendingIntent.getBroadcast(
                context,
                REQ_COUNTER.incrementAndGet(),
                Intent(ACTION_UNINSTALL_RESULT).setPackage(context.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            val deferred = kotlinx.coroutines.CompletableDeferred<Int?>()
            val receiver = UninstallResultReceiver(deferred)
            registerResultReceiver(receiver, ACTION_UNINSTALL_RESULT)
            try {
                // The receiver is already registered, so a fast result cannot be lost.
                pi.uninstall(pkg, sender.intentSender)
                // The status may be null; null differs from STATUS_SUCCESS, so the uninstall is
                // reported as failed.
                val status = deferred.await()
                if (status != PackageInstaller.STATUS_SUCCESS) {
                    throw IllegalStateException("uninstall status=$status")
                }
            } finally {
                runCatching { context.unregisterReceiver(receiver) }
            }
        }
    }
}
