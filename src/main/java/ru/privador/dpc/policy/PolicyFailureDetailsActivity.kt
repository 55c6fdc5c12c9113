/*
 * Shows the details of the last recorded policy failure behind an admin PIN prompt. The activity
 * hosts PolicyFailureDetailsScreen in the app theme and finishes when the screen calls onClose.
 * The screen reads the saved failure and saved policy once. If the policy has no admin-service PIN
 * it shows a placeholder; otherwise a PIN dialog sits over a spinner until submitPin, run in a
 * coroutine with the screen's state holders, marks it unlocked. A lockout deadline in epoch
 * milliseconds drives a once-per-second countdown that blocks submission. Once unlocked, the body
 * is either an empty notice or a list whose rows are split into operation and reason.
 */
package ru.privador.dpc.policy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.privador.core.api.PrivadorApi
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.theme.PrivadorDpcTheme

/**
 * Экран с подробностями ошибки применения политики; кнопка «назад» закрывает активити.
 */
class PolicyFailureDetailsActivity : ComponentActivity() {
    /**
     * Edge-to-edge is enabled before super.onCreate, and the whole UI is the Compose screen.
     * onClose maps to finish(), so the close icon, the placeholder button and dismissing the PIN
     * dialog all end the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            PrivadorDpcTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PolicyFailureDetailsScreen(
                        onClose = { finish() },
                    )
                }
            }
        }
    }
}

/**
 * Экран с деталями последнего провала установки полиси, закрытый PIN-диалогом.
 *
 * * Наличие PIN определяется по сохранённой полиси (`PolicySnapshot.load`).
 *   Если PIN не задан — показывается заглушка, а PIN-диалог закрывается.
 * * Пока PIN не подтверждён, вместо списка ошибок показывается спиннер.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PolicyFailureDetailsScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // The cast requires the application object to be PrivadorDpcApp; any other Application type
    // throws ClassCastException here.
    val app = context.applicationContext as PrivadorDpcApp
    val api: PrivadorApi = app.api
    // Coroutines from this scope are cancelled when the screen leaves the composition, so a PIN
    // check still in flight stops when the activity goes away.
    val scope = rememberCoroutineScope()

    // The state holders are kept so that submitPin can update them.
    val unlockedState = remember { mutableStateOf(false) }
    var unlocked by unlockedState
    val pinDialogOpenState = remember { mutableStateOf(true) }
    var pinDialogOpen by pinDialogOpenState
    val pinErrorState = remember { mutableStateOf<String?>(null) }
    var pinError by pinErrorState
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // attemptsState is never read in this file; it is only handed to submitPin together with the
    // other holders.
    val attemptsState = remember { mutableIntStateOf(0) }
    // A deadline of 0 is always in the past, so on first display secondsUntilRetry is 0 and the
    // dialog accepts input immediately.
    val lockoutUntilMsState = remember {
        mutableLongStateOf(0L)
    }
    var lockoutUntilMs by lockoutUntilMsState

    // Both reads run once and are kept across recompositions by remember, so a failure saved while
    // the screen is open only appears after the activity is recreated.
    val failure = remember { PolicySnapshot.loadFailure(context) }
    val savedPolicy = remember {
        PolicySnapshot.load(context)
    }
    // PIN доступен, только если сохранённая полиси содержит PIN админ-сервиса;
    // иначе вместо списка ошибок показывается заглушка.
    val pinIsAvailable = savedPolicy != null && savedPolicy.hasAdminServicePin

    // The key is derived from remembered values, so in practice this runs once on first
    // composition; with no PIN it closes the dialog and leaves the placeholder's button as the way
    // out.
    LaunchedEffect(pinIsAvailable) {
        if (!pinIsAvailable) {
            pinDialogOpen = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(R.string.policy_fail_screen_title)) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = null)
                    }
                },
            )
        },
    ) { pad ->
        Box(modifier = Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            // Branch order matters: a missing PIN wins over everything, then the lock. Failure
            // details are reached only once unlocked is true, and a null failure then shows the
            // empty notice.
            when {
                !pinIsAvailable -> NoPinPlaceholder(onDismiss = onClose)
                !unlocked -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Пока PIN не подтверждён — просто центрированный спиннер.
                        CircularProgressIndicator()
                    }
                }
                failure == null -> EmptyFailures()
                else -> FailuresList(record = failure)
            }
        }
    }

    // PIN-диалог: пока `pinDialogOpen == true`, оверлей над Scaffold.
    if (pinDialogOpen) {
        // nowMs is remembered inside the if, so it starts again from the current time whenever the
        // dialog is reopened.
        var nowMs by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // The effect restarts whenever lockoutUntilMs changes, for example when submitPin sets a
        // new deadline; the running loop is cancelled and a new one counts toward the new value.
        LaunchedEffect(lockoutUntilMs) {
            // Тикающий коуннтдаун, чтобы диалог перерисовывался каждую
            // секунду, пока блокировка активна.
            nowMs = System.currentTimeMillis()
            // The loop exits on the first tick at or past the deadline. That leaves nowMs >=
            // lockoutUntilMs, so the remaining seconds drop to 0 and the lock message disappears.
            while (nowMs < lockoutUntilMs) {
                delay(1000)
                nowMs = System.currentTimeMillis()
            }
        }

        // Integer division truncates: 2500 ms left gives 2. A deadline already passed gives a
        // negative value, which is clamped to 0.
        val secondsUntilRetry = ((lockoutUntilMs - nowMs) / 1000L)
            .coerceAtLeast(0L)
            .toInt()

        PinPromptDialog(
            error = pinError,
            submitting = submitting,
            secondsUntilRetry = secondsUntilRetry,
            // Android `Back` также полностью закрывает Activity —
            // экран никогда не показывается без PIN-подтверждения.
            onDismiss = {
                if (!submitting) {
                    // The dialog is marked closed before onClose finishes the activity, so
                    // dismissing never reveals the locked content.
                    pinDialogOpen = false
                    onClose()
                }
            },
            onSubmit = { entered ->
                if (!submitting && secondsUntilRetry <= 0) {
                    // This guard repeats the dialog's own checks, so no submit starts during a
                    // lockout or while another check is pending. Setting submitting first disables
                    // the field and both buttons at once, and the previous error is cleared before
                    // the new answer.
                    submitting = true
                    pinError = null
                    scope.launch {
                        // Checked by the server; submitPin clears `submitting` and sets the
                        // unlock, the error or the lockout from the answer.
                        submitPin(
                            context, onClose, api, entered, submittingState, attemptsState,
                            unlockedState, pinDialogOpenState, lockoutUntilMsState, pinErrorState,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Заглушка на случай, когда PIN недоступен.
 */
@Composable
private fun NoPinPlaceholder(onDismiss: () -> Unit) {
    // A centred lock icon, the unavailable message and a close button. onDismiss is the screen's
    // onClose, so the only action here ends the activity.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            text = stringResource(R.string.policy_fail_pin_unavailable),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(modifier = Modifier.size(24.dp))
        TextButton(onClick = onDismiss) { Text("Закрыть") }
    }
}

/**
 * The record is non-null here, because the screen calls this only after unlocking and only when a
 * failure was loaded.
 */
@Composable
private fun FailuresList(record: PolicyFailureRecord) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // This 2 dp spacer item adds to the 16 dp content padding above the header.
        item {
            Spacer(modifier = Modifier.size(2.dp))
        }
        // Шапка со сводкой о последней попытке; каждая строка — `HeaderKv`.
        item(content = FailuresListHeaderCard(record))
        // Строки `failed` формата `op: reason` разбирает `FailureRow`;
        // ключ строки — hashCode самой строки.
        items(
            count = record.failed.size,
            key = { idx -> record.failed[idx].hashCode() },
            contentType = { null },
        ) { idx ->
            FailureRow(record.failed[idx])
        }
    }
}

@Composable
internal fun FailureRow(row: String) {
    // The row is split at the first colon only. For example, "install: timeout: 30s" gives op
    // "install" and reason "timeout: 30s". A row without a colon yields an empty op and the whole
    // trimmed row as the reason.
    val (op, reason) = row.split(":", limit = 2).let {
        if (it.size == 2) it[0].trim() to it[1].trim() else "" to row.trim()
    }
    ElevatedCard(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
        ),
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // An 8 dp error-coloured dot marks each failed operation.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank op, from a row with no colon or nothing before it, hides the title line
                // and leaves only the reason.
                if (op.isNotBlank()) {
                    Text(
                        text = op,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.sp,
                    )
                }
                // An empty reason, as in "op:", is shown as a dash, so the row always has a body
                // line.
                Text(
                    text = reason.ifBlank { "—" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Draws one label/value line of the header card, with the label dimmed and small and the value in
 * medium weight.
 */
@Composable
internal fun HeaderKv(key: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 96 dp label column lines up the values across all header rows; longer labels
        // wrap inside it.
        Text(
            text = key,
            modifier = Modifier.width(96.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = value,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun EmptyFailures() {
    // Shown only after unlocking, when no failure record was loaded.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.policy_fail_empty),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun PinPromptDialog(
    error: String?,
    submitting: Boolean,
    secondsUntilRetry: Int,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The typed PIN lives only in this dialog. It survives a failed attempt while the dialog stays
    // open, but starts empty again if the dialog is removed and reopened.
    var pin by remember { mutableStateOf("") }
    val locked = secondsUntilRetry > 0

    // Outside taps and Back go through onDismissRequest. While submitting they do nothing;
    // otherwise they call the screen's onDismiss, which closes the activity.
    AlertDialog(
        onDismissRequest = { if (!submitting) onDismiss() },
        confirmButton = {
            TextButton(
                onClick = { onSubmit(pin) },
                enabled = pin.length in 4..8 && !submitting && !locked,
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !submitting) { Text("Отмена") }
        },
        icon = { Icon(imageVector = Icons.Default.Lock, contentDescription = null) },
        title = { Text("Доступ к ошибке") },
        text = {
            Column {
                Text("Введите PIN администратора:")
                Spacer(modifier = Modifier.size(8.dp))
                // The input filter rejects any value that is not all digits or is longer than 8,
                // so pasting "12a4" or typing a ninth digit leaves the field unchanged. Together
                // with the 4..8 length check on OK, every submitted PIN is 4 to 8 digits.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { if (it.length <= 8 && it.all(Char::isDigit)) pin = it },
                    label = { Text("PIN (4–8 цифр)") },
                    singleLine = true,
                    enabled = !submitting,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                    isError = error != null,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The lockout message takes precedence over a server error. During a countdown the
                // error text is hidden, although the field still shows its error state.
                if (locked) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = "Слишком много попыток — повторите через ${secondsUntilRetry} с",
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                } else if (error != null) {
                    Spacer(modifier = Modifier.size(6.dp))
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
    )
}
