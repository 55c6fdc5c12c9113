/*
 * Runs a fixed set of local root and tamper checks and reports each hit as a short issue code. run
 * checks in this order: build tags, su binaries, Magisk paths, two system properties read through
 * a getprop child process, then busybox. tampered is true exactly when at least one check added a
 * code.
 */
package ru.privador.dpc.integrity

import android.os.Build
import java.io.File

/**
 * Lightweight root / tamper heuristics.
 */
object RootDetector {
    /**
     * issues keeps the order in which the checks ran. Path-based codes carry the matching path
     * after a colon, for example su_binary_found:/sbin/su.
     */
    data class Result(
        val tampered: Boolean,
        val issues: List<String>,
    )

    fun run(): Result {
        val issues = mutableListOf<String>()

        if (Build.TAGS.orEmpty().contains("test-keys")) {
            issues += "build_tags_test_keys"
        }

        val suPaths =
            listOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/data/local/su",
                "/su/bin/su",
            )
        /**
         * Only the first existing path is reported, so a device with two su binaries yields a
         * single issue.
         */
        val suFound = suPaths.firstOrNull { File(it).exists() }
        if (suFound != null) {
            issues += "su_binary_found:$suFound"
        }

        val magiskPaths = listOf("/data/adb/magisk", "/data/adb/modules", "/sbin/magisk")
        val magisk = magiskPaths.firstOrNull { File(it).exists() }
        if (magisk != null) {
            issues += "magisk_found:$magisk"
        }

        if (propEquals("ro.debuggable", "1")) {
            issues += "ro_debuggable"
        }
        if (propEquals("ro.secure", "0")) {
            issues += "ro_secure_off"
        }

        val busyboxPaths = listOf("/system/xbin/busybox", "/system/bin/busybox", "/data/local/busybox")
        val bb = busyboxPaths.firstOrNull { File(it).exists() }
        if (bb != null) {
            issues += "busybox_found:$bb"
        }

        return Result(tampered = issues.isNotEmpty(), issues = issues)
    }

    /**
     * Reads and trims the first output line of getprop and compares it. No output becomes an empty
     * string, which never matches. Any exception, including a failed exec, gives false. finally
     * destroys the process even when reading throws.
     */
    private fun propEquals(key: String, expected: String): Boolean =
        runCatching {
            val p = Runtime.getRuntime().exec(arrayOf("getprop", key))
            try {
                val line = p.inputStream.bufferedReader(Charsets.UTF_8).use { it.readLine() }?.trim().orEmpty()
                line == expected
            } finally {
                p.destroy()
            }
        }.getOrDefault(false)
}
