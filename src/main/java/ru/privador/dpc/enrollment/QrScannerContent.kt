/*
 * Maps scanner UI events to activity calls: a scanned string goes to finishWithResult, while
 * cancel and dismiss both call finishWithCancel, with true and false.
 */
package ru.privador.dpc.enrollment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The granted value is passed to ScannerUi unchanged.
 */
internal fun QrScannerContent(
    activity: QrScannerActivity,
    granted: Boolean,
): @Composable () -> Unit = {
        val onScanned = remember(activity) { { qr: String -> activity.finishWithResult(qr) } }
        val onCancel = remember(activity) { { activity.finishWithCancel(true) } }
        val onDismiss = remember(activity) { { activity.finishWithCancel(false) } }
        activity.ScannerUi(granted, onScanned, onCancel, onDismiss)
}
