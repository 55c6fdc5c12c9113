/*
 * Composes a device section whose rows come from three sources. Build constants give the
 * manufacturer, model and Android version, getSerialSafe(ctx) gives the serial, and the token
 * store gives the device and tenant ids. Every value is read when the item composes, and the class
 * holds no state of its own.
 */
package ru.privador.dpc.enrollment

import android.content.Context
import android.os.Build
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.R

/**
 * Card listing the physical device identity: hardware manufacturer/model,
 * Android release + API level, serial number, and the truncated device id
 * and tenant id from the token store.
 */
internal class DeviceCardItem(
    private val ctx: Context,
    private val tokenStore: TokenStore,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionCard(title = stringResource(R.string.status_section_device), icon = Icons.Default.PhoneAndroid) {
            InfoRow(Icons.Default.PhoneAndroid, stringResource(R.string.status_field_model), "${Build.MANUFACTURER} ${Build.MODEL}")
            // Joins the release name with the SDK level; for example, release 14 with SDK_INT 34
            // shows as "14 (API 34)".
            InfoRow(Icons.Default.Info, stringResource(R.string.status_field_android), "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            InfoRow(Icons.Default.Fingerprint, stringResource(R.string.status_field_serial), getSerialSafe(ctx))
            // The id is cut to its first 13 characters and "…" is always appended, even when the
            // id is 13 characters or shorter. A 36-character id shows as its first 13 characters
            // plus "…", and a null id shows "—".
            InfoRow(
                Icons.Default.Fingerprint,
                stringResource(R.string.status_field_device_id),
                tokenStore.getDeviceId()?.take(13)?.plus("…") ?: "—",
            )
            // The tenant id uses the same 13-character cut, ellipsis and dash fallback as the
            // device id.
            InfoRow(
                Icons.Default.Business,
                stringResource(R.string.status_field_tenant),
                tokenStore.getTenantId()?.take(13)?.plus("…") ?: "—",
            )
        }
    }
}
