/*
 * Shows the device's status after enrollment and gates the admin actions behind a service PIN.
 * StatusScreenHost reads the MQTT service's running flag, the TokenStore values and the policy
 * snapshot. It draws the shield hero, a connection card, a device card and an actions card with
 * the private helpers below. A run of fast taps on the shield opens PinPromptDialog; the entered
 * PIN goes to AdminPinCheck together with the screen's state holders. The unenroll action appears
 * only once showAdminAccessState turns true, and confirming it calls onUnenroll.
 */
package ru.privador.dpc.enrollment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privador.core.api.PrivadorApi
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.service.MqttCommandService
import ru.privador.dpc.theme.SuccessGreen
import ru.privador.dpc.theme.WarnAmber

/**
 * Стартовый экран после enrollment: статус-щит, карточки канала связи
 * и устройства, список действий.
 *
 * Пять быстрых тапов по щиту открывают ввод сервис-PIN, если он задан
 * в политике.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StatusScreenHost(
    onUnenroll: () -> Unit,
) {
    val context = LocalContext.current
    // The cast assumes the application object is PrivadorDpcApp; the token store and API client
    // both come from it.
    val app = context.applicationContext as PrivadorDpcApp
    val tokenStore: TokenStore = app.tokenStore
    val api: PrivadorApi = app.api
    // The scope is tied to this composition, so a PIN check launched in it is cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Collected without an initial value, so running is a StateFlow; it drives the hero colour,
    // the channel card icon and the connection text.
    val running by MqttCommandService.running.collectAsState()

    // Several flags are kept as explicit holders with delegated vars over them, because the
    // holders themselves are handed to AdminPinCheck when a PIN is submitted.
    val showPinState = remember { mutableStateOf(false) }
    var showPin by showPinState
    // Only a read-only delegate exists here; the screen never sets this flag, and its holder goes
    // to AdminPinCheck.
    val showAdminAccessState = remember { mutableStateOf(false) }
    val showAdminAccess by showAdminAccessState
    var showUnenroll by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val pinErrorState = remember { mutableStateOf<String?>(null) }
    var pinError by pinErrorState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // The attempt counter and lock deadline (epoch millis, 0 meaning no lock) are never written on
    // this screen; only their holders are passed to the PIN check.
    val pinAttemptsState = remember { mutableStateOf(0) }
    val pinLockUntilState = remember { mutableStateOf(0L) }
    val pinLockUntil by pinLockUntilState
    // Timestamps of recent shield taps, pruned on every tap so that only the last two seconds
    // count.
    val tapTimestamps = remember { mutableStateListOf<Long>() }

    // Пять тапов в пределах двух секунд открывают ввод сервис-PIN.
    fun onShieldTap() {
        val now = System.currentTimeMillis()
        // Only taps older than 2000 ms are dropped; one exactly 2000 ms old still counts. Taps at
        // 0, 400, 800, 1200 and 1600 ms open the prompt on the fifth, but a fifth tap at 2100 ms
        // first drops the one at 0.
        tapTimestamps.removeAll { now - it > 2000 }
        tapTimestamps.add(now)
        // The list is cleared whenever it reaches five, even if no PIN is configured, so a sixth
        // tap starts a new count.
        if (tapTimestamps.size >= 5) {
            tapTimestamps.clear()
            val pol = PolicySnapshot.load(context)
            // A null snapshot is treated the same as a policy without a service PIN: the taps are
            // used up and nothing opens.
            if (pol != null && pol.hasAdminServicePin) {
                showPin = true
                pinError = null
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Статус устройства") }) },
    ) { inner ->
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .padding(inner),
        ) {
            item { Spacer(Modifier.height(4.dp)) }
            // The hero only reports taps; the counting and the policy check happen in onShieldTap.
            item {
                ProtectedHero(
                    running = running,
                    onShieldTap = { onShieldTap() },
                )
            }
            item {
                // Only the host part of the stored broker URL is shown; a parse failure or a URL
                // without a host falls back to the dash below.
                val brokerHost = tokenStore.mqttBrokerUrl?.let {
                    runCatching { Uri.parse(it).host }.getOrNull()
                }
                // Computed once while this item stays composed, so the value does not follow later
                // network changes. It is true only when the active network has a cellular
                // transport and no Wi-Fi transport.
                val isLte = remember {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    val active = cm?.activeNetwork
                    val caps = active?.let { cm.getNetworkCapabilities(it) }
                    caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == false
                }
                SectionCard(
                    title = "Канал связи",
                    icon = if (running) Icons.Default.CloudDone else Icons.Default.CloudOff,
                ) {
                    InfoRow(
                        icon = Icons.Default.Cloud,
                        label = "Сервер",
                        value = brokerHost ?: "—",
                    )
                    InfoRow(
                        icon = Icons.Default.Info,
                        label = "Соединение",
                        value = if (running) "подключено" else "offline",
                    )
                    // The network row is added only in the cellular-only case; otherwise the card
                    // has two rows.
                    if (isLte) {
                        InfoRow(
                            icon = Icons.Default.CloudOff,
                            label = "Сеть",
                            value = "LTE",
                        )
                    }
                }
            }
            item {
                // Both values are remembered, so the account and serial are read once per
                // composition of this item instead of on every recomposition.
                val user = remember { tokenStore.userAccount }
                val serial = remember { getSerialSafe(context) }
                SectionCard(
                    title = "Устройство",
                    icon = Icons.Default.PhoneAndroid,
                ) {
                    InfoRow(icon = Icons.Default.Info, label = "Серийный №", value = serial)
                    InfoRow(
                        icon = Icons.Default.PhoneAndroid,
                        label = "Android",
                        value = android.os.Build.VERSION.RELEASE,
                    )
                    InfoRow(
                        icon = Icons.Default.PhoneAndroid,
                        label = "Модель",
                        value = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
                    )
                    // The API base URL row appears only for a non-blank value, and the value is
                    // trimmed by shorten to at most 30 characters.
                    tokenStore.apiBaseUrl?.takeIf { it.isNotBlank() }?.let { url ->
                        InfoRow(icon = Icons.Default.Cloud, label = "Сервер", value = shorten(url))
                    }
                    if (user != null) {
                        InfoRow(
                            icon = Icons.Default.PhoneAndroid,
                            label = "Сотрудник",
                            value = user.first.ifBlank { "—" },
                        )
                    }
                }
            }
            item {
                SectionCard(
                    title = "Действия",
                    icon = Icons.Default.Settings,
                ) {
                    ActionRow(
                        icon = Icons.Default.Help,
                        title = "Справка",
                        onClick = { showHelp = true },
                    )
                    // Действия администратора доступны после проверки сервис-PIN.
                    if (showAdminAccess) {
                        ActionRow(
                            icon = Icons.Default.Apps,
                            title = "Отозвать привязку",
                            onClick = { showUnenroll = true },
                            danger = true,
                        )
                    }
                }
            }
            item { Spacer(Modifier.height(20.dp)) }
        }
    }

    // The PIN dialog stays composed while showPin is true, and its typed PIN is lost when it
    // closes.
    if (showPin) {
        // Integer division truncates: 29 500 ms left shows 29 seconds, and a deadline already in
        // the past is clamped to 0.
        val lockRemainingSec = ((pinLockUntil - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L).toInt()
        // The countdown is read again each second until the lock ends.
        var tick by remember { mutableIntStateOf(0) }
        // Each pass waits a second and bumps tick; the new key restarts the effect and recomposes,
        // which recomputes the seconds left. Once they reach 0 the effect stops scheduling.
        LaunchedEffect(pinLockUntil, lockRemainingSec, tick) { if (lockRemainingSec > 0) { delay(1000); tick++ } }
        // Dismissing is ignored while a check is running, so the dialog cannot be closed
        // mid-request.
        PinPromptDialog(
            error = pinError,
            submitting = submitting,
            lockRemainingSec = lockRemainingSec,
            onDismiss = {
                if (!submitting) {
                    showPin = false; pinError = null
                }
            },
            onSubmit = { entered ->
                if (!submitting && lockRemainingSec <= 0) {
                    // Setting submitting before launching stops a second tap from starting a
                    // parallel check, and clearing the old error makes room for the progress text.
                    submitting = true; pinError = null
                    // 200/204 unlock, 401 wrong (lockout after three), 429 throttled, 404 no PIN.
                    scope.launch(
                        block = AdminPinCheck(
                            context, api, entered, submittingState, pinAttemptsState,
                            showAdminAccessState, showPinState, pinLockUntilState, pinErrorState,
                        ),
                    )
                }
            },
        )
    }

    if (showHelp) {
        val pol = PolicySnapshot.load(context)
        // A restriction value whose string form is wrapped in double quotes has them trimmed off,
        // so a stored value printed as "123" becomes 123. A missing policy or key yields an empty
        // string, and the dialog then shows no number.
        val supportPhoneRaw = pol?.restrictions?.get("support_phone")?.toString()?.trim('"') ?: ""
        HelpDialog(
            phone = supportPhoneRaw,
            onClose = { showHelp = false },
            onCall = { phone ->
                runCatching {
                    // The dial intent only pre-fills the number; NEW_TASK lets startActivity work
                    // even when the context is not an Activity, and runCatching swallows a failure
                    // such as no dialer app.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                }
            },
        )
    }
    // The dialog is hidden before onUnenroll runs; no other unenroll path exists on this screen.
    if (showUnenroll) {
        AlertDialog(
            onDismissRequest = { showUnenroll = false },
            icon = { Icon(Icons.Default.Warning, contentDescription = null) },
            title = { Text("Отозвать привязку?") },
            text = {
                Text(
                    "Каталог компании будет стёрт с устройства. Понадобится новый " +
                        "enrollment QR. Действие нельзя отменить.",
                )
            },
            confirmButton = {
                TextButton(onClick = { showUnenroll = false; onUnenroll() }) {
                    Text("Да, отозвать", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { showUnenroll = false }) {
                    Text("Отмена")
                }
            },
        )
    }
}

@Composable
private fun ProtectedHero(running: Boolean, onShieldTap: () -> Unit) {
    // Green while the command service is running and amber otherwise; the same colour tints the
    // shield, its faded background and the badge.
    val color = if (running) SuccessGreen else WarnAmber
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This clickable circle is the only tap target for the service PIN gesture.
            Box(
                modifier = Modifier
                    .size(96.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.15f))
                    .clickable(onClick = onShieldTap),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Default.Shield,
                    contentDescription = null,
                    modifier = Modifier.size(56.dp),
                    tint = color,
                )
                // The check badge is aligned to the bottom-end corner of the 96 dp circle and
                // drawn whatever the running state.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.status_protected_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                stringResource(R.string.status_protected_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun SectionCard(
    title: String,
    icon: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Shared card frame: an icon-and-title header, 8 dp of space, then the caller's rows in a
    // ColumnScope.
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    icon,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(18.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    title,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The caller's rows are placed after the header inside the padded column, so they
            // inherit its 16 dp inset.
            content()
        }
    }
}

@Composable
private fun InfoRow(icon: ImageVector, label: String, value: String) {
    // Label weight 1f takes all free width, pushing the value to the right edge of the card.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon, contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun ActionRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    danger: Boolean = false,
) {
    // A danger row uses the error colour for both icon and title; a normal row keeps the default
    // title colour.
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    ListItem(
        headlineContent = {
            Text(title, color = if (danger) MaterialTheme.colorScheme.error else Color.Unspecified)
        },
        leadingContent = {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(tint.copy(alpha = 0.15f)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, tint = tint) }
        },
        trailingContent = {
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = null)
        },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

@Composable
private fun PinPromptDialog(
    error: String?,
    submitting: Boolean,
    lockRemainingSec: Int,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The typed PIN lives only inside the dialog and restarts empty each time the dialog is shown.
    var pin by remember { mutableStateOf("") }
    val locked = lockRemainingSec > 0
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Default.Lock, contentDescription = null) },
        title = { Text("PIN администратора") },
        text = {
            Column {
                if (submitting) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                    )
                }
                // Priority is checking, then lock countdown, then the last error, then the hint.
                // Red is chosen by error alone, but the host clears the error before a check
                // starts.
                Text(
                    when {
                        submitting -> "Проверяем PIN…"
                        locked -> "Попробуйте через ${lockRemainingSec}с"
                        else -> error ?: "Введите 4 цифры"
                    },
                    color = if (error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(10.dp))
                // An edit is rejected whole when it would exceed four characters or contains any
                // non-digit, so pasting 12a4 leaves the field unchanged.
                OutlinedTextField(
                    value = pin,
                    onValueChange = {
                        if (it.length <= 4 && it.all { c -> c.isDigit() }) pin = it
                    },
                    enabled = !submitting && !locked,
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(pin) },
                enabled = !submitting && !locked && pin.length == 4,
            ) { Text("ОК") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) {
                Text("Отмена")
            }
        },
    )
}

@Composable
private fun HelpDialog(
    phone: String,
    onClose: () -> Unit,
    onCall: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onClose,
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text("Куда обращаться?") },
        text = {
            Column {
                Text(
                    stringResource(R.string.status_help_body),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // With a blank phone the dialog shows only the help text.
                if (phone.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.status_help_phone_label),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        phone,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            if (phone.isNotBlank()) {
                // Only the trimmed phone string is passed on; building and starting the dial
                // intent happens in the host's onCall.
                TextButton(onClick = { onCall(phone) }) {
                    Icon(Icons.Default.PhoneAndroid, contentDescription = null,
                        modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Позвонить")
                }
            } else {
                // Without a phone the single button closes the dialog, and the dismiss slot below
                // is left empty, so one button is shown either way.
                TextButton(onClick = onClose) { Text("Закрыть") }
            }
        },
        dismissButton = if (phone.isNotBlank()) {
            { TextButton(onClick = onClose) { Text("Закрыть") } }
        } else {
            null
        },
    )
}

/**
 * getSerial throws SecurityException when the app lacks the access it needs; the Android ID is
 * used then, and unknown if that is also null.
 */
private fun getSerialSafe(context: Context): String = try {
    android.os.Build.getSerial()
} catch (se: SecurityException) {
    Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
}

private fun shorten(s: String): String =
    s.removePrefix("https://").removePrefix("ssl://").removePrefix("tls://")
        .removePrefix("mqtts://").take(30)
