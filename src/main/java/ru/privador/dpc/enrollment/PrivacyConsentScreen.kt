/*
 * Renders a privacy-consent screen and carries the user's answer into storage and device settings.
 * PrivacyConsentScreen derives three "required" flags from the Policy and seeds one remembered
 * checkbox state for each, plus a remote-assist flag that starts false. It passes all of them,
 * together with onAccept, to ConsentScreenContent, which fills the Scaffold body.
 * persistAndUploadConsent saves a ConsentStore.Record first, grants location and refreshes the
 * service only when location was accepted, and uploads last on IO.
 */
package ru.privador.dpc.enrollment

import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.privador.core.models.Policy
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.service.MqttCommandService

/**
 * Privacy-consent screen shown before sensor/logging features activate.
 *
 * The rows the policy asks for start checked and can be changed; accept hands
 * the record to the host, declining asks for confirmation first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyConsentScreen(
    policy: Policy?,
    onAccept: (ConsentStore.Record) -> Unit,
    onDecline: () -> Unit
) {
    val scroll = rememberScrollState()

    // A null policy makes every flag false, because each safe call yields null, which is neither
    // non-null nor equal to true. Location counts as required when a location policy is present or
    // tracking is on; either one is enough.
    val locationRequired = policy?.locationPolicy != null || policy?.trackingEnabled == true
    val networkRequired = policy?.networkLoggingEnabled == true
    // Only a non-blank value other than "off" counts. Null, "", "  " and "off" all give false, and
    // any other text gives true.
    val peripheryRequired = policy?.peripheryPolicy?.let { it.isNotBlank() && it != "off" } ?: false

    // remember has no key, so each box takes its start value at first composition only; a later
    // policy with other flags does not reset boxes already shown.
    val locationChecked = remember { mutableStateOf(locationRequired) }
    val networkChecked = remember { mutableStateOf(networkRequired) }
    val peripheryChecked = remember { mutableStateOf(peripheryRequired) }
    val remoteAssistChecked = remember { mutableStateOf(false) }
    /** Two-step decline: the first tap opens this dialog; only confirming
     *  calls onDecline. */
    val declineOpen = remember { mutableStateOf(false) }

    // The content slot gets the result of calling ConsentScreenContent with every flag and state
    // holder, so the boxes and the decline flag are read and written there.
    Scaffold(
        topBar = {
            TopAppBar(title = { Text(stringResource(R.string.consent_title), style = MaterialTheme.typography.titleLarge) })
        },
        content = ConsentScreenContent(
            scroll, locationRequired, policy, networkRequired, peripheryRequired, true, onAccept,
            locationChecked, networkChecked, peripheryChecked, remoteAssistChecked, declineOpen,
        ),
    )

    if (declineOpen.value) {
        AlertDialog(
            onDismissRequest = { declineOpen.value = false },
            title = { Text(stringResource(R.string.consent_decline_title)) },
            text = { Text(stringResource(R.string.consent_decline_body)) },
            confirmButton = DeclineConfirmButton(onDecline, declineOpen),
            dismissButton = DeclineCancelButton(declineOpen),
        )
    }
}

/**
 * Saves the consent record locally, applies the location grants when tracking
 * was accepted, then uploads the record on the IO dispatcher.
 */
suspend fun persistAndUploadConsent(
    ctx: android.content.Context,
    record: ConsentStore.Record
) {
    // Saving comes first, so the consent stays on the device even if the grant, refresh or upload
    // fails. An exception from save itself is not caught and ends the call.
    ConsentStore.save(ctx, record)
    // The cast throws unless the application object is a PrivadorDpcApp; its api is used only by
    // the upload.
    val app = ctx.applicationContext as PrivadorDpcApp

    // With location tracking accepted, grant the location permissions and let
    // the service refresh its foreground-service type.
    if (record.locationTracking) {
        // This runs before the refresh, so the service sees the permissions already set when this
        // app is device or profile owner.
        grantLocationPermissionsAsDeviceOwner(ctx)
        runCatching { MqttCommandService.refreshFgsType(ctx) }.onFailure {
            Log.w("PrivacyConsent", "refreshFgsType failed: ${it.message}")
        }
    }

    // A failed upload stays pending and is sent again from the status screen.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // runCatching discards both the result and any exception, so this function returns
        // normally whatever the upload does.
        runCatching { ConsentStore.tryUpload(ctx, app.api) }
    }
}

/**
 * Grants the location permissions to this app when it is device or profile
 * owner; otherwise only logs that the user has to grant them.
 */
private fun grantLocationPermissionsAsDeviceOwner(ctx: android.content.Context) {
    val dpm = ctx.getSystemService(android.app.admin.DevicePolicyManager::class.java) ?: return
    val selfPkg = ctx.packageName
    // An exception from either ownership check counts as false instead of escaping.
    val isDO = runCatching { dpm.isDeviceOwnerApp(selfPkg) }.getOrDefault(false)
    val isPO = runCatching { dpm.isProfileOwnerApp(selfPkg) }.getOrDefault(false)
    if (!isDO && !isPO) {
        Log.w("PrivacyConsent", "not DO/PO — user must grant location via system dialog manually")
        return
    }
    val admin = ru.privador.dpc.admin.DeviceOwnerReceiver.componentName(ctx)
    val perms = listOf(
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    )
    val grant = android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
    // Each permission is tried on its own. A false result or an exception for fine location is
    // logged, and coarse location is still tried.
    perms.forEach { perm ->
        runCatching {
            val ok = dpm.setPermissionGrantState(admin, selfPkg, perm, grant)
            Log.i("PrivacyConsent", "grant $perm -> $ok")
        }.onFailure { Log.w("PrivacyConsent", "grant $perm failed: ${it.message}") }
    }
}

/**
 * One consent card: a tap on the row or on the checkbox reports the new value through
 * onCheckedChange, and enabled=false disables both.
 */
@Composable
internal fun ConsentRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    body: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { onCheckedChange(!checked) }
                .padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text the width left after the icon, spacers and checkbox, so
            // long bodies wrap instead of pushing the checkbox out.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text(body, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        }
    }
}
