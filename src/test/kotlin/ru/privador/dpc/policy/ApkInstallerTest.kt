package ru.privador.dpc.policy

import android.app.Application
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.dpc.installer.ApkInstaller
import ru.privador.host.Backend
import ru.privador.host.HostTestApp
import ru.privador.host.PlatformInstallSession

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class, shadows = [PlatformInstallSession::class])
class ApkInstallerTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val apk = "PK-demo-apk-bytes".toByteArray()
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    // ApkInstaller's allow-listed download host, pointed at the backend stand-in by the hosts file.
    private val url = "https://apk-store.example:8443/apps/demo.apk"

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        Backend.files["apps/demo.apk"] = apk
    }

    private fun <T> background(block: suspend () -> T): Deferred<T> = CoroutineScope(Dispatchers.IO).async { block() }

    /** The platform's part: once [sender] is there, it reports [status] through it (installs: [PlatformInstallSession]). */
    private fun <T> answer(job: Deferred<T>, status: Int, sender: () -> IntentSender? = { null }): T {
        val end = System.currentTimeMillis() + 20_000
        while (sender() == null && !job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        sender()?.sendIntent(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
        while (!job.isCompleted && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return runBlocking { job.await() }
    }

    @Test
    fun installsWithTheRightHashThroughAPackageInstallerSession() {
        val job = background { ApkInstaller(app).downloadAndInstall(url, "com.example.demo", sha) }
        val result = answer(job, PackageInstaller.STATUS_SUCCESS)
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
        assertEquals("com.example.demo", app.packageManager.packageInstaller.allSessions.single().appPackageName)
        assertTrue(Backend.requests.any { it.path == "/apps/demo.apk" })
    }

    @Test
    fun refusesAWrongHashAndAForeignHost() {
        val wrong = runBlocking { ApkInstaller(app).downloadAndInstall(url, "com.example.demo", "00".repeat(32)) }
        assertTrue(wrong.exceptionOrNull()?.message.orEmpty().contains("sha256 mismatch"))

        val foreign = runBlocking {
            ApkInstaller(app).downloadAndInstall("https://cdn.privador-mdm.ru:8443/apps/demo.apk", "com.example.demo", sha)
        }
        assertTrue(foreign.exceptionOrNull()?.message.orEmpty().contains("not in allow-list"))
        // One download (the wrong hash), no session for either.
        assertEquals(1, Backend.requests.count { it.path == "/apps/demo.apk" })
        assertEquals(0, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test
    fun uninstallReportsThePlatformStatus() {
        val pi = shadowOf(app.packageManager.packageInstaller)
        val ok = background { ApkInstaller(app).uninstall("com.example.demo") }
        assertTrue(answer(ok, PackageInstaller.STATUS_SUCCESS) { pi.getLastUninstalledStatusReceiver("com.example.demo") }.isSuccess)

        val refused = background { ApkInstaller(app).uninstall("com.example.kept") }
        val result = answer(refused, PackageInstaller.STATUS_FAILURE_BLOCKED) { pi.getLastUninstalledStatusReceiver("com.example.kept") }
        assertEquals("uninstall status=${PackageInstaller.STATUS_FAILURE_BLOCKED}", result.exceptionOrNull()?.message)
    }
}
