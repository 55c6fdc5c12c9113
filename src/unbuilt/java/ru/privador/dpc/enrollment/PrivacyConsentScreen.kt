/*
 * Renders a consent screen in which three feature checkboxes seeded from a Policy, plus an
 * acknowledgement box, decide what the user agrees to. Accepting builds a ConsentStore.Record and
 * a LocationMode from the current boxes. It then launches a process-scoped coroutine that runs
 * persistAndUploadConsent and only afterwards calls onAccept with the mode.
 * persistAndUploadConsent saves the record, grants location and refreshes the service when
 * location was accepted, then uploads on IO. Declining passes through a confirmation dialog held
 * in its own state, and ConsentRow draws each feature card.
 */
package ru.privador.dpc.enrollment

import android.util.Log

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

import ru.privador.core.models.Policy
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.service.MqttCommandService

/**
 * Privacy-consent screen shown before sensor/logging features activate.
 *
 * Each feature (location, network logs, peripheral monitoring) can be accepted
 * or declined separately. The accept button stays disabled until the user
 * checks the readme box; declining asks for confirmation first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacyConsentScreen(
    policy: Policy?,
    onAccept: (LocationMode) -> Unit,
    onDecline: () -> Unit
) {
    // Keeps the scroll position of the single Column below, which holds the intro, the three rows
    // and both buttons.
    val scroll = rememberScrollState()

    // Initial checkbox states come from the policy; the user still has to
    // confirm the choice with the accept button.
    val defaultLocationOn = policy?.locationPolicy != null ||
        policy?.trackingEnabled == true
    // With a null policy, this flag and the two around it all come out false, since each safe call
    // yields null.
    val defaultNetworkOn = policy?.networkLoggingEnabled == true
    // Only a non-blank value other than "off" counts. Null, "" and "off" give false, and any other
    // text gives true.
    val defaultPeripheryOn = policy?.peripheryPolicy?.let { it.isNotBlank() && it != "off" } ?: false

    // remember has no key, so the boxes take the policy's values at first composition only; a
    // later policy does not reset them.
    var locationChecked by remember { mutableStateOf(defaultLocationOn) }
    var networkChecked by remember { mutableStateOf(defaultNetworkOn) }
    var peripheryChecked by remember { mutableStateOf(defaultPeripheryOn) }
    // Starts false each time the screen enters composition, so accept stays disabled until the
    // user ticks the acknowledgement box again.
    var agreedReadme by remember { mutableStateOf(false) }
    /** Two-step decline: the first tap opens this dialog; only confirming
     *  calls onDecline. */
    var showDeclineDialog by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("Согласие на обработку данных", style = MaterialTheme.typography.titleLarge) })
        }
    ) { inner ->
        val ctx = LocalContext.current
        // Modifier order matters here. The Scaffold insets sit outside verticalScroll, so the bar
        // never covers content. The 24/12 dp padding sits inside the scroll and moves with the
        // content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(scroll)
                .padding(horizontal = 24.dp, vertical = 12.dp)
        ) {
            Text(
                "Управляющая организация показала тебе этот экран, потому что планирует мониторинг устройства. " +
                    "Ты можешь отказаться — специалист поддержки оставит устройство на устаревшей политике, которая не предполагает сбор данных. " +
                    "Каждый пункт ниже можно принять или отклонить независимо. Дефолт = ничего не включено.",
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(Modifier.height(16.dp))

            // All three rows pass enabled = true, so every feature can be toggled whatever the
            // policy says; the policy only sets the starting state.
            ConsentRow(
                icon = Icons.Filled.LocationOn,
                title = "1. Геолокация (трекинг позиции)",
                description = "Отдельный датчик запрашивает GPS/Wi-Fi/сотовую позицию устройства и кэширует её локально. " +
                    "Когда ты нажимаешь кнопку «Локация» в приложении, кэшированная позиция очень быстро поднимается в облако. " +
                    "Без нажатия во время «Режима оффлайн» (24/07/Авто) MQTT-соединение закрывается, но позиция всё-таки " +
                    "догоняет облако — раз в 15 минут появляется тихое уведомление, в которое каждые 30 с SDK Firebase кладёт кэш " +
                    "(только в Firestore, не в MQTT). Уведомление остаётся на экране включительно до rejoin'а MQTT-сессии либо " +
                    "исчерпания 24-часовой квоты — это иначе Android убьёт приложение. " +
                    "Любая другая зашифрованная коммуникация — по-прежнему через MQTT. " +
                    "Данные потоком не передаются и не сохраняются нигде кроме Firestore.",
                checked = locationChecked,
                onCheckedChange = { locationChecked = it },
                enabled = true
            )
            ConsentRow(
                icon = Icons.Filled.CellTower,
                title = "2. Логи сети (только в аудит)",
                description = "Приложение пишет локальные события трафика (от какого приложения ушло сколько байт). " +
                    "Наружу на сервер уходит только сам факт того, что события были — но не содержимое и не пакеты. " +
                    "Нужно специалистам поддержки при расследовании утечек и инцидентов.",
                checked = networkChecked,
                onCheckedChange = { networkChecked = it },
                enabled = true
            )
            ConsentRow(
                icon = Icons.Filled.Usb,
                title = "3. Монитор устройств в сети",
                description = "Сторож следит, какие устройства (USB-флешки, блютуз-наушники, клавиатуры) подключаются. " +
                    "При необычном открытии показываешь уведомление на устройстве. В WhiteList хранятся только адреса устройств, без серийников. " +
                    "По возможности отключите странное устройство от себя — это поможет установить, откуда пришло нежелательное устройство.",
                checked = peripheryChecked,
                onCheckedChange = { peripheryChecked = it },
                enabled = true
            )

            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This box gates only the accept button and is not stored in the record.
                Checkbox(checked = agreedReadme, onCheckedChange = { agreedReadme = it })
                Spacer(Modifier.width(8.dp))
                Text(
                    "Я прочитал(а) выше и понимаю, что без этого устройство не выполнит настройку",
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(Modifier.height(20.dp))
            // Both buttons take weight(1f), so they share the row width equally after the 8 dp
            // spacer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decline never calls onDecline directly; it only raises the dialog flag.
                OutlinedButton(onClick = { showDeclineDialog = true }, modifier = Modifier.weight(1f)) {
                    Text("Отказаться")
                }
                Spacer(Modifier.width(8.dp))
                // A tap copies the current box values into a record stamped with wall-clock
                // milliseconds and the fixed terms version "v1.0". Location alone picks the mode,
                // true giving CELLULAR and false giving OFF. Network and periphery only reach the
                // record.
                Button(
                    modifier = Modifier.weight(1f),
                    enabled = agreedReadme,
                    onClick = {
                        val record = ConsentStore.Record(
                            acceptedAt = System.currentTimeMillis(),
                            locationTracking = locationChecked,
                            networkLogging = networkChecked,
                            peripheryControl = peripheryChecked,
                            termsOfServiceVersion = "v1.0"
                        )
                        // Map the location checkbox to a LocationMode.
                        val mode = if (locationChecked) LocationMode.CELLULAR else LocationMode.OFF
                        ProcessLifecycleOwner.get().lifecycleScope.launch {
                            // This is launched in the process lifecycle scope rather than a
                            // composition scope, so saving and uploading go on if this screen
                            // leaves composition. lifecycleScope dispatches on the main thread, so
                            // only the upload step moves to IO.
                            persistAndUploadConsent(ctx, record)
                            // Runs only after persistAndUploadConsent returns. If that call
                            // throws, for example from save, the coroutine ends and the host never
                            // receives the mode.
                            onAccept(mode)
                        }
                    }
                ) { Text("Я ознакомился") }
            }

            Spacer(Modifier.height(24.dp))
        }
    }

    // Drawn after the Scaffold so it appears above the screen. An outside tap or back press clears
    // the flag without declining.
    if (showDeclineDialog) {
        AlertDialog(
            onDismissRequest = { showDeclineDialog = false },
            title = { Text("Отказ от согласия?") },
            text = {
                Text(
                    "Скринер-приложение не получит настройку и закрывается. " +
                    "Активированный профиль устройства останется прежним. Своё мнение о дальнейших действиях, " +
                    "выбор устройства в WhiteList DPC-приложения придётся оставить за вами."
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showDeclineDialog = false
                    onDecline()
                }) { Text("Да, отказаться") }
            },
            dismissButton = {
                TextButton(onClick = { showDeclineDialog = false }) { Text("Назад к выбору") }
            }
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
    // Saving comes first, so the choice stays on the device even if the grant, refresh or upload
    // fails. An exception from save is not caught and stops the remaining steps.
    ConsentStore.save(ctx, record)
    // The cast throws unless the application object is a PrivadorDpcApp; its api serves only the
    // upload.
    val app = ctx.applicationContext as PrivadorDpcApp

    // With location tracking accepted, grant the location permissions and let
    // the service refresh its foreground-service type.
    if (record.locationTracking) {
        // This runs before the refresh, so the service sees the permissions already set when this
        // app is device or profile owner. When location is declined, neither step runs and nothing
        // is revoked.
        grantLocationPermissionsAsDeviceOwner(ctx)
        runCatching { MqttCommandService.refreshFgsType(ctx) }.onFailure {
            Log.w("PrivacyConsent", "refreshFgsType failed: ${it.message}")
        }
    }

    // Upload failures are swallowed; the record is already saved locally.
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // runCatching turns any upload exception into a discarded failure, so this function
        // returns normally whatever the upload does.
        runCatching { ConsentStore.tryUpload(ctx, app.api) }
    }
}

/**
 * Grants the location permissions to this app when it is device or profile
 * owner; otherwise only logs that the user has to grant them.
 */
private fun grantLocationPermissionsAsDeviceOwner(ctx: android.content.Context) {
    // With no DevicePolicyManager the function returns silently and grants nothing.
    val dpm = ctx.getSystemService(android.app.admin.DevicePolicyManager::class.java) ?: return
    val selfPkg = ctx.packageName
    // An exception from either ownership check counts as false instead of escaping, which leads to
    // the log-and-return branch.
    val isDO = runCatching { dpm.isDeviceOwnerApp(selfPkg) }.getOrDefault(false)
    val isPO = runCatching { dpm.isProfileOwnerApp(selfPkg) }.getOrDefault(false)
    if (!isDO && !isPO) {
        Log.w("PrivacyConsent", "not DO/PO — user must grant location via system dialog manually")
        return
    }
    // setPermissionGrantState needs this app's admin component; the same package is also the
    // grantee.
    val admin = ru.privador.dpc.admin.DeviceOwnerReceiver.componentName(ctx)
    val perms = listOf(
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.ACCESS_COARSE_LOCATION"
    )
    val grant = android.app.admin.DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
    // Fine and coarse location are granted independently. A false result or an exception for one
    // is logged, and the other is still tried.
    perms.forEach { perm ->
        runCatching {
            val ok = dpm.setPermissionGrantState(admin, selfPkg, perm, grant)
            Log.i("PrivacyConsent", "grant $perm -> $ok")
        }.onFailure { Log.w("PrivacyConsent", "grant $perm failed: ${it.message}") }
    }
}

/**
 * One feature card: a tap on the row or on the checkbox reports the new value through
 * onCheckedChange, and enabled=false disables both.
 */
@Composable
private fun ConsentRow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    description: String,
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
        // The row reports !checked, the same value the checkbox would, so both targets flip one
        // state.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = enabled) { onCheckedChange(!checked) }
                .padding(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The icon is decorative; screen readers get the meaning from the title text.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the icon, spacers and
            // checkbox, so long descriptions wrap instead of pushing the checkbox out.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                Text(description, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(8.dp))
            Checkbox(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        }
    }
}
