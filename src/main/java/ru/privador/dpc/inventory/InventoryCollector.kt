/*
 * Gathers a one-shot snapshot of the device into an Inventory. collect reads the installed
 * packages, StatFs for the data partition, ActivityManager memory info, the secure Android ID and
 * the build serial. It packs the variable parts into a JSON attributes object and fills the fixed
 * fields from Build; imei is always null.
 */
package ru.privador.dpc.inventory

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.privador.core.models.Inventory

@SuppressLint("MissingPermission")
class InventoryCollector(
    private val context: Context,
) {
    fun collect(): Inventory {
        val pm = context.packageManager
        // A failure while listing packages leaves apps as an empty JSON array instead of aborting
        // the whole collection.
        val packages =
            runCatching {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(0)
            }.getOrElse { emptyList() }

        val apps =
            buildJsonArray {
                for (pInfo in packages) {
                    val ai = pInfo.applicationInfo
                    // A package without ApplicationInfo is reported as non-system.
                    val isSystem = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                    addJsonObject {
                        put("package", pInfo.packageName)
                        put("version_name", pInfo.versionName ?: "")
                        put("version_code", pInfo.longVersionCode)
                        put("system", isSystem)
                    }
                }
            }

        val statFs = StatFs(Environment.getDataDirectory().absolutePath)
        // Byte sizes are block count times block size. Free counts only blocks available to apps,
        // so 1000 available blocks of 4096 bytes give 4096000.
        val storageTotal = statFs.blockCountLong * statFs.blockSizeLong
        val storageFree = statFs.availableBlocksLong * statFs.blockSizeLong

        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val memInfo = ActivityManager.MemoryInfo()
        // If the service is missing, memInfo keeps its default fields, so ram_total is sent as 0.
        am?.getMemoryInfo(memInfo)
        val ramTotal = memInfo.totalMem

        val androidId =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

        val extra =
            buildJsonObject {
                put("android_id", androidId)
                put("storage_total", storageTotal)
                put("storage_free", storageFree)
                put("ram_total", ramTotal)
                put("apps", apps)
            }

        // getSerial throws SecurityException when the caller lacks the required privilege; serial
        // then becomes null.
        val serial =
            try {
                Build.getSerial()
            } catch (e: SecurityException) {
                null
            }

        return Inventory(
            serial = serial,
            imei = null,
            model = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            attributes = extra,
        )
    }
}
