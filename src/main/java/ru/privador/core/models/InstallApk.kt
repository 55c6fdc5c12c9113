package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * INSTALL_APK — an APK to be installed on the device, identified by asset and
 * package name, with its expected SHA-256 and an optional download [url].
 */
@Serializable
data class InstallApk(
    @SerialName("asset_id") val assetId: String,
    @SerialName("package_name") val packageName: String,
    val sha256: String,
    @SerialName("version_code") val versionCode: Long = 0,
    val url: String? = null,
    val label: String? = null,
)
