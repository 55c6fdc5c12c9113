/*
 * Builds the cancel button of the decline dialog, which closes the dialog by writing false into
 * the shared declineOpen state.
 */
package ru.privador.dpc.enrollment

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import ru.privador.dpc.R

/**
 * Returns content for the caller to invoke; the unkeyed remember keeps one click lambda across
 * recompositions.
 */
internal fun DeclineCancelButton(
    declineOpen: MutableState<Boolean>,
): @Composable () -> Unit = {
        // Only hides the decline dialog
        val onClick = remember {
            {
                declineOpen.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = { Text(stringResource(R.string.consent_decline_cancel)) },
        )
}
