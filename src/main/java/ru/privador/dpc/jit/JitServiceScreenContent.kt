/*
 * Renders the service menu for a JIT session as a Compose screen and runs the actions that the
 * session allows. JitServiceScreen creates every remembered state holder and a snackbar host, then
 * builds a JitServiceScreenContent and calls it as the Scaffold body. The content picks one of
 * three views: an inactive-session message, a PIN dialog, or the action buttons taken from
 * session.allowedActions. Buttons either raise a confirmation flag or call launchAction directly,
 * and confirmations also end in launchAction. launchAction runs runAction in the activity
 * lifecycleScope, shows a progress dialog through operationState and reports the outcome in the
 * shared snackbar.
 */
package ru.privador.dpc.jit

import android.content.Context
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R

/**
 * Экран сервисного режима JIT: состояние экрана и [JitServiceScreenContent] в Scaffold со snackbar.
 */
@Composable
fun JitServiceScreen(
    runAction: suspend (JitServiceAction, String) -> JitActionOutcome?,
    onExit: () -> Unit,
    listCandidatePackages: () -> List<JitRestartAppHandler.CandidatePackage>,
) {
    // The composition context gives access to the application object and, when it is an activity,
    // to its lifecycle scope.
    val ctx = LocalContext.current
    // The cast has no fallback, so a host application of any other class makes this line throw
    // ClassCastException.
    val app = ctx.applicationContext as PrivadorDpcApp
    // The same remembered host goes to both the Scaffold and the content object, so snackbars
    // started by launchAction appear in this Scaffold.
    val snackbarHost = remember { SnackbarHostState() }
    // A new content object is built on every recomposition, so all UI state is remembered here and
    // passed in. The object only holds handles to that state. scope is null when the context is
    // not a ComponentActivity, and in that case PIN submission and every action silently do
    // nothing.
    val content = JitServiceScreenContent(
        sessionState = app.jitStore.current.collectAsState(),
        pinEntered = remember { mutableStateOf(false) },
        pinInput = remember { mutableStateOf("") },
        pinError = remember { mutableStateOf("") },
        pinBusy = remember { mutableStateOf(false) },
        operationState = remember { mutableStateOf<JitOperationState>(JitOperationState.Idle) },
        snackbarHost = snackbarHost,
        scope = (ctx as? ComponentActivity)?.lifecycleScope,
        restartPickerOpen = remember { mutableStateOf(false) },
        restartConfirmFor = remember { mutableStateOf(null) },
        rebootConfirmOpen = remember { mutableStateOf(false) },
        exitKioskConfirmOpen = remember { mutableStateOf(false) },
        debugLogsConfirmOpen = remember { mutableStateOf(false) },
        onExit = onExit,
        app = app,
        ctx = ctx,
        snackbarDetailsLabel = stringResource(R.string.jit_result_details),
        runAction = runAction,
        listCandidatePackages = listCandidatePackages,
    )
    // The Scaffold's inner padding is passed to the content's invoke operator so that the body
    // stays clear of the snackbar area.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHost) },
        content = { inner -> content(inner) },
    )
}

/**
 * Holds references to state that is owned and remembered by JitServiceScreen. It draws the screen
 * in invoke and starts coroutines in launchAction, and both write to the same MutableState fields.
 */
private class JitServiceScreenContent(
    private val sessionState: State<JitSession?>,
    private val pinEntered: MutableState<Boolean>,
    private val pinInput: MutableState<String>,
    private val pinError: MutableState<String>,
    private val pinBusy: MutableState<Boolean>,
    private val operationState: MutableState<JitOperationState>,
    private val snackbarHost: SnackbarHostState,
    private val scope: LifecycleCoroutineScope?,
    /**
     * Диалог выбора target android_package_name для кнопки «Перезапустить
     * приложение». `false` — диалог закрыт.
     */
    private val restartPickerOpen: MutableState<Boolean>,
    private val restartConfirmFor: MutableState<JitRestartAppHandler.CandidatePackage?>,
    private val rebootConfirmOpen: MutableState<Boolean>,
    private val exitKioskConfirmOpen: MutableState<Boolean>,
    private val debugLogsConfirmOpen: MutableState<Boolean>,
    private val onExit: () -> Unit,
    private val app: PrivadorDpcApp,
    private val ctx: Context,
    private val snackbarDetailsLabel: String,
    private val runAction: suspend (JitServiceAction, String) -> JitActionOutcome?,
    private val listCandidatePackages: () -> List<JitRestartAppHandler.CandidatePackage>,
) {
    /**
     * invoke handles every branch, button and dialog in one composable, so these size and
     * complexity checks are suppressed.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod")
    @Composable
    operator fun invoke(inner: PaddingValues) {
        // Two padding modifiers apply in sequence: first the Scaffold insets, then a fixed 16 dp
        // margin on top of them.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .padding(16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading the State value here subscribes this scope to session changes from jitStore.
            // A new or cleared session therefore recomposes the screen.
            val session = sessionState.value
            when {
                // The session is checked before the PIN flag, so an earlier successful PIN does
                // not reveal the actions once the session is missing or expired.
                session == null || session.isExpired() -> {
                    // Сессии нет / истекла — показываем сообщение и кнопку закрытия.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stringResource(R.string.jit_session_inactive),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        TextButton(onClick = onExit) { Text(stringResource(R.string.jit_close)) }
                    }
                }

                // The PIN flag is false until verifyOwnerPin reports a match. It lives in
                // remembered state, so it is reset only when JitServiceScreen leaves the
                // composition.
                !pinEntered.value -> {
                    // Диалог ввода PIN перед доступом к сервис-меню.
                    val pinDialogA11yTitle = stringResource(R.string.jit_a11y_pin_dialog_title)
                    val pinDialogA11yField =
                        stringResource(R.string.jit_a11y_pin_field)
                    // Dismissing the dialog, for example by tapping outside it, leaves the screen
                    // through onExit instead of just hiding the dialog.
                    AlertDialog(
                        onDismissRequest = onExit,
                        confirmButton = {
                            val mismatchText = stringResource(R.string.status_pin_wrong)
                            TextButton(
                                enabled = !pinBusy.value,
                                onClick = {
                                    val entered = pinInput.value
                                    scope?.launch {
                                        // While the check runs, the busy flag disables the submit
                                        // button, and the old error is cleared. The input was read
                                        // before launch, so typing during the check cannot change
                                        // the value being checked.
                                        pinBusy.value = true
                                        pinError.value = ""
                                        // The entered text is checked against the owner PIN by the
                                        // application object. The result only decides which state
                                        // fields to update below.
                                        val matches = app.verifyOwnerPin(entered)
                                        if (matches) {
                                            // Setting this flag switches the when block to the
                                            // action view on the next recomposition.
                                            pinEntered.value = true
                                            pinInput.value = ""
                                        } else {
                                            // The mismatch text was resolved with stringResource
                                            // during composition, because that call cannot be made
                                            // from inside the coroutine.
                                            pinError.value = mismatchText
                                            // The input is cleared on a mismatch as well as on
                                            // success, so a wrong PIN is never left in the field.
                                            pinInput.value = ""
                                        }
                                        // Releases the busy flag on both paths and re-enables the
                                        // submit button.
                                        pinBusy.value = false
                                    }
                                },
                            ) { Text(stringResource(R.string.status_pin_submit)) }
                        },
                        dismissButton = {
                            TextButton(onClick = onExit) {
                                Text(stringResource(R.string.jit_cancel))
                            }
                        },
                        title = { Text(pinDialogA11yTitle) },
                        text = {
                            Column {
                                Text(stringResource(R.string.status_pin_hint))
                                Spacer(Modifier.height(8.dp))
                                // Every edit clears the error, so the message disappears as soon
                                // as the user starts typing again.
                                SecureField(
                                    value = pinInput.value,
                                    onValueChange = {
                                        pinInput.value = it
                                        pinError.value = ""
                                    },
                                    labelText = pinDialogA11yField,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                                // An empty string means there is no error, so the error text and
                                // its spacer are left out entirely.
                                if (pinError.value.isNotEmpty()) {
                                    Spacer(Modifier.height(4.dp))
                                    Text(
                                        text = pinError.value,
                                        color = MaterialTheme.colorScheme.error,
                                        style = MaterialTheme.typography.bodySmall,
                                        modifier = Modifier.semantics(mergeDescendants = false) {
                                            // The error repeats the text as its content
                                            // description and is marked as a polite live region,
                                            // so screen readers announce it when it appears.
                                            contentDescription = pinError.value
                                            liveRegion = LiveRegionMode.Polite
                                        },
                                    )
                                }
                            }
                        },
                    )
                }

                else -> {
                    // These texts are resolved outside the semantics lambdas, because those
                    // lambdas cannot call composables such as stringResource.
                    val headingText = stringResource(R.string.jit_a11y_screen_heading)
                    // SimpleDateFormat uses the default locale and time zone. An expiry of 14:30
                    // in device time becomes "14:30" and is used in both the visible label and the
                    // accessibility label.
                    val expiresFmt =
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(session.expiresAtMs))
                    val sessionLabelText = stringResource(
                        R.string.jit_a11y_session_status,
                        expiresFmt,
                    )
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // The title is marked as a heading. Its content description replaces the
                        // visible title for accessibility services, and the polite live region
                        // announces changes.
                        Text(
                            text = stringResource(R.string.jit_screen_title),
                            style = MaterialTheme.typography.headlineMedium,
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                heading()
                                contentDescription = headingText
                                liveRegion = LiveRegionMode.Polite
                            },
                        )
                        // Screen readers hear sessionLabelText here instead of the visible "until"
                        // text. Both strings receive the same formatted time.
                        Text(
                            text = stringResource(R.string.jit_screen_session_until, expiresFmt),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.semantics(mergeDescendants = false) {
                                contentDescription = sessionLabelText
                            },
                        )

                        // Собираем кнопки по allowed_actions сессии: нераспознанные
                        // действия пропускаем, повторы одного действия убираем.
                        val buttonActions = session.allowedActions
                            .mapNotNull { rawAction ->
                                val action = JitServiceAction.resolve(rawAction) ?: return@mapNotNull null
                                // The raw string is kept with the resolved action, because it may
                                // carry a target for restart_app that parseTarget reads later.
                                rawAction to action
                            }
                            .distinctBy { it.second }

                        // After distinctBy, only the first raw entry for each action remains. If
                        // two entries resolve to the same action, one button is shown and it uses
                        // the raw string of the earlier entry.
                        buttonActions.forEach { (allowedRaw, action) ->
                            val actionDescText = stringResource(action.a11yDescFor())
                            // The button's merged semantics get the per-action description and the
                            // Button role, so the icon inside can go without its own description.
                            Button(
                                onClick = {
                                    when (action) {
                                        JitServiceAction.RESTART_APP -> {
                                            // allowed_action может содержать цель в формате
                                            // "restart_app:<pkg>"; без цели открываем picker.
                                            val target = JitServiceAction.parseTarget(allowedRaw)
                                            // When the allowed entry carries a target, the picker
                                            // is skipped. The confirmation dialog then opens with
                                            // the package name as both the label and the package.
                                            if (target != null) {
                                                restartConfirmFor.value = JitRestartAppHandler
                                                    .CandidatePackage(target, target)
                                            } else {
                                                // Without a target, the user chooses the package
                                                // from the picker dialog first.
                                                restartPickerOpen.value = true
                                            }
                                        }

                                        // Reboot, kiosk exit and debug logs only raise a
                                        // confirmation flag here. They run when the matching
                                        // dialog below is confirmed.
                                        JitServiceAction.REBOOT ->
                                            rebootConfirmOpen.value = true

                                        JitServiceAction.EXIT_KIOSK ->
                                            exitKioskConfirmOpen.value = true

                                        JitServiceAction.DEBUG_LOGS ->
                                            debugLogsConfirmOpen.value = true

                                        // APK installation starts immediately with no
                                        // confirmation, and a progress dialog is shown while it
                                        // runs. The raw allowed entry is passed through as the
                                        // target.
                                        JitServiceAction.INSTALL_APK -> {
                                            launchAction(
                                                action = action,
                                                rawTarget = allowedRaw,
                                                running = JitOperationState.Running(
                                                    kind = JitOperationState.Kind.INSTALL_APK,
                                                    titleRes = R.string.jit_progress_install_apk,
                                                    hintRes = R.string.jit_progress_install_apk_hint,
                                                ),
                                            )
                                        }

                                        // Opening settings also starts immediately, but running is
                                        // null, so no progress dialog appears and only the outcome
                                        // snackbar is shown.
                                        JitServiceAction.OPEN_SETTINGS -> {
                                            launchAction(
                                                action = action,
                                                rawTarget = allowedRaw,
                                                running = null,
                                            )
                                        }
                                    }
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .semantics(mergeDescendants = false) {
                                        contentDescription = actionDescText
                                        role = Role.Button
                                    },
                                content = { ActionButtonLabel(action) },
                            )
                        }

                        // This close button ends the screen with the same callback as the
                        // inactive-session view and the PIN dialog.
                        TextButton(
                            onClick = onExit,
                            content = { Text(stringResource(R.string.jit_close)) },
                        )
                    }

                    // --- Диалоги ---

                    if (restartPickerOpen.value) {
                        // Keyed on the open flag, listCandidatePackages runs once each time the
                        // picker opens, not on every recomposition while it stays open.
                        val candidates = remember(restartPickerOpen.value) {
                            if (restartPickerOpen.value) listCandidatePackages() else emptyList()
                        }
                        RestartAppPickerDialog(
                            candidates,
                            { pkg ->
                                restartPickerOpen.value = false
                                // The label comes from the listed candidate. If the picked name is
                                // not in the list, the package name also serves as the label.
                                restartConfirmFor.value = candidates.firstOrNull {
                                    it.packageName == pkg
                                } ?: JitRestartAppHandler.CandidatePackage(pkg, pkg)
                            },
                            { restartPickerOpen.value = false },
                        )
                    }

                    // Whether the target came from the picker or from a parsed allowed entry, the
                    // single restartConfirmFor slot drives one confirmation dialog.
                    val restartPending = restartConfirmFor.value
                    if (restartPending != null) {
                        JitRestartAppConfirmDialog(
                            restartPending.label,
                            {
                                // The package is read before the slot is cleared, and the target
                                // is rebuilt in the "restart_app:<pkg>" form. For example,
                                // com.example.app becomes "restart_app:com.example.app". The same
                                // string resource serves as both progress title and hint.
                                val pkg = restartPending.packageName
                                restartConfirmFor.value = null
                                launchAction(
                                    action = JitServiceAction.RESTART_APP,
                                    rawTarget = "restart_app:$pkg",
                                    running = JitOperationState.Running(
                                        kind = JitOperationState.Kind.RESTART_APP,
                                        titleRes = R.string.jit_progress_restart_app,
                                        hintRes = R.string.jit_progress_restart_app,
                                    ),
                                )
                            },
                            { restartConfirmFor.value = null },
                        )
                    }

                    // Both confirm and dismiss clear the flag. Confirm then sends the literal
                    // "reboot" target with no progress dialog.
                    if (rebootConfirmOpen.value) {
                        JitRebootConfirmDialog(
                            {
                                rebootConfirmOpen.value = false
                                launchAction(
                                    action = JitServiceAction.REBOOT,
                                    rawTarget = "reboot",
                                    running = null,
                                )
                            },
                            { rebootConfirmOpen.value = false },
                        )
                    }

                    // Kiosk exit follows the same pattern as reboot, with the literal "exit_kiosk"
                    // target and no progress dialog.
                    if (exitKioskConfirmOpen.value) {
                        JitExitKioskConfirmDialog(
                            {
                                exitKioskConfirmOpen.value = false
                                launchAction(
                                    action = JitServiceAction.EXIT_KIOSK,
                                    rawTarget = "exit_kiosk",
                                    running = null,
                                )
                            },
                            { exitKioskConfirmOpen.value = false },
                        )
                    }

                    if (debugLogsConfirmOpen.value) {
                        // This hint is formatted with a fixed argument of 1000 for the
                        // confirmation text. The progress dialog receives only the resource ID and
                        // the same argument is not passed to it.
                        val debugHintText = stringResource(
                            R.string.jit_progress_debug_logs_hint,
                            1000,
                        )
                        // Confirmation sends the action's own wireAction as the target instead of
                        // the raw allowed entry. Progress is shown under the DEBUG_LOGS kind.
                        AlertDialog(
                            onDismissRequest = { debugLogsConfirmOpen.value = false },
                            confirmButton = {
                                TextButton(
                                    onClick = {
                                        debugLogsConfirmOpen.value = false
                                        launchAction(
                                            action = JitServiceAction.DEBUG_LOGS,
                                            rawTarget = JitServiceAction.DEBUG_LOGS.wireAction,
                                            running = JitOperationState.Running(
                                                kind = JitOperationState.Kind.DEBUG_LOGS,
                                                titleRes = R.string.jit_progress_debug_logs,
                                                hintRes = R.string.jit_progress_debug_logs_hint,
                                            ),
                                        )
                                    },
                                ) { Text(stringResource(R.string.jit_action_debug_logs)) }
                            },
                            dismissButton = {
                                TextButton(onClick = { debugLogsConfirmOpen.value = false }) {
                                    Text(stringResource(R.string.jit_cancel))
                                }
                            },
                            title = {
                                Text(stringResource(R.string.jit_action_debug_logs))
                            },
                            text = { Text(debugHintText) },
                        )
                    }

                    // Only launchAction sets Running and resets it to Idle, so this dialog is
                    // shown exactly while an action that has progress is in flight.
                    if (operationState.value is JitOperationState.Running) {
                        // A State value is read through a getter, so the earlier is-check does not
                        // smart-cast it, and an explicit cast is needed.
                        val op = operationState.value as JitOperationState.Running
                        JitProgressDialog(op)
                    }
                }
            }
        }
    }

    // --- Вспомогательные функции ---

    /**
     * Запускает действие через runAction в scope: на время выполнения показывает
     * прогресс (если задан), затем сообщает результат в snackbar.
     */
    private fun launchAction(
        rawTarget: String,
        action: JitServiceAction,
        running: JitOperationState.Running?,
    ) {
        // Without an activity lifecycle scope, the call returns with no progress, outcome or
        // snackbar.
        if (scope == null) return
        scope.launch {
            // Actions launched with running equal to null never show the progress dialog, but
            // their outcome still reaches the snackbar.
            if (running != null) {
                operationState.value = running
            }
            // A thrown exception becomes a failed outcome. The kind falls back to REBOOT when
            // there was no progress state, and the failure text is always the debug-logs failure
            // string. An IllegalStateException with message "x" gives the details
            // "IllegalStateException: x".
            val outcome = runCatching { runAction(action, rawTarget) }
                .getOrElse {
                    // Исключение из runAction превращаем в неуспешный результат.
                    JitActionOutcome(
                        kind = running?.kind ?: JitOperationState.Kind.REBOOT,
                        success = false,
                        messageRes = null,
                        failureRes = R.string.jit_result_debug_logs_fail,
                        details = "${it::class.java.simpleName}: ${it.message}",
                    )
                }
            // The progress dialog closes on success, failure or a null outcome, before any
            // snackbar appears.
            operationState.value = JitOperationState.Idle
            // A null outcome from runAction means nothing is reported to the user.
            if (outcome == null) return@launch
            // The message comes from messageRes on success and failureRes on failure. If the
            // chosen ID is null, no snackbar is shown.
            val msgRes = if (outcome.success) outcome.messageRes else outcome.failureRes
            if (msgRes != null) {
                // messageArg подставляется в строку ресурса, если задан.
                val formatted = if (outcome.messageArg != null) {
                    // When messageArg is present, it fills the format placeholder in the chosen
                    // string resource.
                    ctx.getString(msgRes, outcome.messageArg)
                } else {
                    ctx.getString(msgRes)
                }
                // Кнопка «Подробнее» — только при неудаче с details.
                val result = snackbarHost.showSnackbar(
                    message = formatted,
                    actionLabel = if (!outcome.success && outcome.details != null) snackbarDetailsLabel else null,
                    withDismissAction = true,
                )
                // showSnackbar suspends until the snackbar is dismissed or its action is tapped.
                // The details are logged only when the user tapped "details", and that button
                // exists only for failures that carry details.
                if (result == SnackbarResult.ActionPerformed && outcome.details != null) {
                    // «Подробнее» — пишем details в лог.
                    Log.i(
                        "JitServiceScreen",
                        "action=${outcome.kind} details=${outcome.details}",
                    )
                }
            }
        }
    }
}

/**
 * Содержимое кнопки действия: иконка и текст.
 */
@Composable
private fun ActionButtonLabel(action: JitServiceAction) {
    // The icon and the text are centred vertically in one row, with 8 dp between them.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no description because the enclosing button already supplies one through
        // its semantics.
        Icon(
            imageVector = action.icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        // The visible label comes from the action's string resource, which is separate from its
        // accessibility description.
        Text(stringResource(action.labelRes()))
    }
}
