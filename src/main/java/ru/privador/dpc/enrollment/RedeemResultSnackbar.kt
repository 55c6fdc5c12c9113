package ru.privador.dpc.enrollment

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

// Coroutine body run after a redeem: shows its message, then on success moves on.
internal class RedeemResultSnackbar(
    private val snackbar: SnackbarHostState,
    private val ok: Boolean,
    private val msg: String,
    private val onEnrolledOk: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        snackbar.showSnackbar(msg)
        if (ok) onEnrolledOk()
    }
}
