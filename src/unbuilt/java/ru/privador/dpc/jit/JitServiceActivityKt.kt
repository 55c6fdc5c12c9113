/*
 * Renders a Compose service screen with one button per JitServiceAction, and routes each press
 * either straight to the caller's runAction callback or through a confirmation or picker dialog
 * first. Each dialog's visibility is a remembered flag or nullable value, and its buttons clear
 * that value before acting, so the dialog disappears on the next recomposition. Buttons are
 * enabled only while the app's jit store exposes a non-null current value and no tracked operation
 * is running. The debug-log action alone goes through launchAction, which sets a Running state,
 * runs the action in the activity's lifecycle scope, then shows a snackbar whose details action
 * opens a status dialog. Two private lookups map each action to its label and accessibility string
 * resources.
 */
package ru.privador.dpc.jit

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R

/**
 * runAction receives the action, an optional APK Uri and an optional package name, and only
 * RESTART_APP passes a package name here. Every Uri argument in this screen is null, and
 * confirming INSTALL_APK calls onApkPick instead of runAction.
 */
@Composable
fun JitServiceScreen(
    runAction: (JitServiceAction, Uri?, String?) -> Unit,
    onBack: () -> Unit,
    onApkPick: () -> Unit,
) {
    val ctx = LocalContext.current
    // This assumes the application class is PrivadorDpcApp. Any other application class makes
    // this cast throw.
    val app = ctx.applicationContext as PrivadorDpcApp
    // Collected as Compose state, so a change in the store recomposes the screen, and a null value
    // disables every action button.
    val current by app.jitStore.current.collectAsState()
    var exitKioskConfirmOpen by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("") }
    // When null, the status dialog shows only its title.
    var statusDetails by remember { mutableStateOf<String?>(null) }
    var statusDetailsOpen by remember { mutableStateOf(false) }
    // Null when the screen is not hosted by an activity.
    val scope = (ctx as? ComponentActivity)?.lifecycleScope
    // Restarting takes two steps: the picker sets restartTarget and closes itself, and a non-null
    // restartTarget then shows the confirmation dialog.
    var restartPickerOpen by remember { mutableStateOf(false) }
    var restartTarget by remember { mutableStateOf<JitRestartAppHandler.CandidatePackage?>(null) }
    var debugLogsConfirmOpen by remember { mutableStateOf(false) }
    var rebootConfirmOpen by remember { mutableStateOf(false) }
    var installConfirmOpen by remember { mutableStateOf(false) }
    // Stays Idle except between launchAction setting a Running value and the action returning, and
    // buttons are disabled while it is not Idle.
    var operationState by remember { mutableStateOf<JitOperationState>(JitOperationState.Idle) }
    // Remembered so the SnackbarHost slot and the coroutine in launchAction share one host across
    // recompositions.
    val snackbarHost = remember { SnackbarHostState() }

    // Resolved during composition because stringResource is composable and cannot be called inside
    // the coroutine below, which uses ctx.getString instead.
    val snackbarDetailsLabel = stringResource(R.string.jit_result_details)

    Scaffold(
        snackbarHost = {
            SnackbarHost(snackbarHost) { data -> Snackbar(data) }
        },
        content = { inner ->
            BackHandler(onBack = onBack)

            // Shows the progress state while the action runs, then reports it in a snackbar.
            fun launchAction(
                action: JitServiceAction,
                apkUri: Uri?,
                running: JitOperationState.Running,
            ) {
                // Without an activity scope the action does not run at all, and returning before
                // setting operationState keeps the buttons enabled.
                val launchScope = scope ?: return
                operationState = running
                launchScope.launch {
                    // runAction is a plain, non-suspending callback, so the Idle reset below
                    // happens only after it returns.
                    runAction(action, apkUri, null)
                    operationState = JitOperationState.Idle
                    // The message is the action's button label, not anything reported by
                    // runAction, so the snackbar text is the same whatever the outcome.
                    val message = ctx.getString(labelResFor(action))
                    statusText = message
                    // The details text reuses the action's accessibility description.
                    statusDetails = ctx.getString(a11yDescFor(action))
                    // Suspends until the snackbar is dismissed or its action label is tapped.
                    val result = snackbarHost.showSnackbar(
                        message = message,
                        actionLabel = snackbarDetailsLabel,
                    )
                    // Only tapping the details label opens the dialog, so a timeout or swipe
                    // leaves it closed.
                    if (result == SnackbarResult.ActionPerformed) {
                        statusDetailsOpen = true
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxSize().padding(inner).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Buttons appear in enum declaration order. The when below and both resource
                // lookups are exhaustive over the enum, so a new entry must be handled in all
                // three before this compiles.
                JitServiceAction.entries.forEach { action ->
                    val description = stringResource(a11yDescFor(action))
                    // The description is applied as the button's contentDescription for
                    // accessibility services.
                    Button(
                        onClick = {
                            when (action) {
                                JitServiceAction.EXIT_KIOSK -> exitKioskConfirmOpen = true
                                JitServiceAction.INSTALL_APK -> installConfirmOpen = true
                                // OPEN_SETTINGS is the only action that runs straight from its
                                // button without a dialog.
                                JitServiceAction.OPEN_SETTINGS -> runAction(action, null, null)
                                JitServiceAction.RESTART_APP -> restartPickerOpen = true
                                JitServiceAction.REBOOT -> rebootConfirmOpen = true
                                JitServiceAction.DEBUG_LOGS -> debugLogsConfirmOpen = true
                            }
                        },
                        enabled = current != null && operationState == JitOperationState.Idle,
                        modifier = Modifier.fillMaxWidth().semantics { contentDescription = description },
                    ) {
                        Text(stringResource(labelResFor(action)))
                    }
                }
            }

            if (exitKioskConfirmOpen) {
                // Confirming clears the flag first, then runs EXIT_KIOSK, and its text reuses the
                // exit-kiosk accessibility description.
                AlertDialog(
                    onDismissRequest = { exitKioskConfirmOpen = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                exitKioskConfirmOpen = false
                                runAction(JitServiceAction.EXIT_KIOSK, null, null)
                            },
                        ) {
                            Text(stringResource(R.string.jit_action_exit_kiosk))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { exitKioskConfirmOpen = false }) {
                            Text(stringResource(R.string.jit_dialog_cancel))
                        }
                    },
                    text = { Text(stringResource(R.string.jit_a11y_action_exit_kiosk)) },
                )
            }

            if (installConfirmOpen) {
                // Confirming does not call runAction. It closes the dialog and hands control to
                // onApkPick.
                AlertDialog(
                    onDismissRequest = { installConfirmOpen = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                installConfirmOpen = false
                                onApkPick()
                            },
                        ) {
                            Text(stringResource(R.string.jit_action_install_apk))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { installConfirmOpen = false }) {
                            Text(stringResource(R.string.jit_dialog_cancel))
                        }
                    },
                    text = { Text(stringResource(R.string.jit_a11y_action_install_apk)) },
                )
            }

            if (rebootConfirmOpen) {
                // The same confirm pattern as exit kiosk, running REBOOT with no Uri and no
                // package name.
                AlertDialog(
                    onDismissRequest = { rebootConfirmOpen = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                rebootConfirmOpen = false
                                runAction(JitServiceAction.REBOOT, null, null)
                            },
                        ) {
                            Text(stringResource(R.string.jit_action_reboot))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { rebootConfirmOpen = false }) {
                            Text(stringResource(R.string.jit_dialog_cancel))
                        }
                    },
                    text = { Text(stringResource(R.string.jit_a11y_action_reboot)) },
                )
            }

            if (restartPickerOpen) {
                // remember sits inside this if block, so the list is forgotten when the picker
                // closes and built again from app each time it reopens.
                val candidates = remember(app) { JitRestartAppHandler.candidates(app) }
                // The picked candidate is stored in restartTarget, and confirming that dialog
                // passes target.packageName as runAction's third argument.
                RestartAppPickerDialog(
                    candidates = candidates,
                    onPick = { candidate ->
                        restartPickerOpen = false
                        restartTarget = candidate
                    },
                    onDismiss = { restartPickerOpen = false },
                )
            }

            restartTarget?.let { target ->
                AlertDialog(
                    onDismissRequest = { restartTarget = null },
                    confirmButton = {
                        Button(
                            onClick = {
                                restartTarget = null
                                runAction(JitServiceAction.RESTART_APP, null, target.packageName)
                            },
                        ) {
                            // The dialog body shows the target's title, or its package name when
                            // the title is blank.
                            Text(stringResource(R.string.jit_action_restart_app))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { restartTarget = null }) {
                            Text(stringResource(R.string.jit_dialog_cancel))
                        }
                    },
                    text = { Text(target.title.ifBlank { target.packageName }) },
                )
            }

            if (debugLogsConfirmOpen) {
                // Unlike the other confirmations, this one goes through launchAction. The Running
                // value carries the operation kind plus progress text and hint resources, and the
                // buttons are disabled until the logs action returns.
                AlertDialog(
                    onDismissRequest = { debugLogsConfirmOpen = false },
                    confirmButton = {
                        Button(
                            onClick = {
                                debugLogsConfirmOpen = false
                                launchAction(
                                    JitServiceAction.DEBUG_LOGS,
                                    null,
                                    JitOperationState.Running(
                                        JitOperationState.Kind.DEBUG_LOGS,
                                        R.string.jit_progress_debug_logs,
                                        R.string.jit_progress_debug_logs_hint,
                                    ),
                                )
                            },
                        ) {
                            Text(stringResource(R.string.jit_action_debug_logs))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { debugLogsConfirmOpen = false }) {
                            Text(stringResource(R.string.jit_dialog_cancel))
                        }
                    },
                    text = { Text(stringResource(R.string.jit_a11y_action_debug_logs)) },
                )
            }

            if (statusDetailsOpen) {
                // Opened only from the snackbar's details action. statusText becomes the title,
                // and statusDetails becomes the body when it is non-null.
                AlertDialog(
                    onDismissRequest = { statusDetailsOpen = false },
                    confirmButton = {
                        TextButton(onClick = { statusDetailsOpen = false }) {
                            // Uses the platform's own OK string rather than an app resource.
                            Text(stringResource(android.R.string.ok))
                        }
                    },
                    title = { Text(statusText) },
                    text = { statusDetails?.let { Text(it) } },
                )
            }
        }
    )
}

/**
 * Lets the user pick which app to restart.
 */
@Composable
private fun RestartAppPickerDialog(
    candidates: List<JitRestartAppHandler.CandidatePackage>,
    onPick: (JitRestartAppHandler.CandidatePackage) -> Unit,
    onDismiss: () -> Unit,
) {
    // Choosing a row calls onPick directly, so the confirm slot only holds Cancel. With an empty
    // candidate list the dialog shows just the title and Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.jit_dialog_cancel))
            }
        },
        title = {
            Text(stringResource(R.string.jit_restart_app_picker_title))
        },
        text = {
            LazyColumn {
                // One full-width row per candidate. ifBlank treats whitespace-only titles as
                // blank, so a title of two spaces shows the package name instead.
                items(candidates) { candidate ->
                    TextButton(
                        onClick = { onPick(candidate) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            text = candidate.title.ifBlank { candidate.packageName },
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                        )
                    }
                }
            }
        },
    )
}

/**
 * The accessibility description for each action, used for button contentDescription and as the
 * snackbar's details text.
 */
private fun a11yDescFor(action: JitServiceAction): Int = when (action) {
    JitServiceAction.OPEN_SETTINGS    -> R.string.jit_a11y_action_open_settings
    JitServiceAction.INSTALL_APK      -> R.string.jit_a11y_action_install_apk
    JitServiceAction.EXIT_KIOSK       -> R.string.jit_a11y_action_exit_kiosk
    JitServiceAction.RESTART_APP      -> R.string.jit_a11y_action_restart_app
    JitServiceAction.REBOOT           -> R.string.jit_a11y_action_reboot
    JitServiceAction.DEBUG_LOGS       -> R.string.jit_a11y_action_debug_logs
}

/**
 * The visible label for each action, used as button text and as the snackbar message after
 * launchAction finishes.
 */
private fun labelResFor(action: JitServiceAction): Int = when (action) {
    JitServiceAction.OPEN_SETTINGS    -> R.string.jit_action_open_settings
    JitServiceAction.INSTALL_APK      -> R.string.jit_action_install_apk
    JitServiceAction.EXIT_KIOSK       -> R.string.jit_action_exit_kiosk
    JitServiceAction.RESTART_APP      -> R.string.jit_action_restart_app
    JitServiceAction.REBOOT           -> R.string.jit_action_reboot
    JitServiceAction.DEBUG_LOGS       -> R.string.jit_action_debug_logs
}
