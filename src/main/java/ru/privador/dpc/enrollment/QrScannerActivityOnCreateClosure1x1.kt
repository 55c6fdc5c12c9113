package ru.privador.dpc.enrollment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class QrScannerActivityOnCreateClosure1x1(
    private val activity: QrScannerActivity,
    private val granted: Boolean,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val onScanned = remember(activity) { { qr: String -> activity.finishWithResult(qr) } }
        val onCancel = remember(activity) { { activity.finishWithCancel(true) } }
        val onDismiss = remember(activity) { { activity.finishWithCancel(false) } }
        activity.ScannerUi(granted, onScanned, onCancel, onDismiss)
    }
}
