/*
 * Shows two action rows split by a divider. The only state it touches is the shared unenrollOpen
 * flag, which it sets to true when the second row is clicked.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.privador.dpc.R

/**
 * Card with the actions: "about" (does nothing) and unenroll, which opens
 * the unenroll dialog.
 */
internal class AdminActionsCardContent(
    private val unenrollOpen: MutableState<Boolean>,
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override fun invoke(sectionCard: ColumnScope) {
        // The class implements a receiver function type, so the column scope arrives as an
        // ordinary parameter; with() makes it the receiver again for the rows and the divider.
        with(sectionCard) {
            ActionRow(
                Icons.Default.Info,
                stringResource(R.string.status_action_about),
                onClick = {},
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // A click only sets the flag to true. Nothing here sets it back to false, so closing
            // the dialog is left to whoever owns that state.
            ActionRow(
                Icons.Default.DeleteOutline,
                stringResource(R.string.status_action_unenroll),
                onClick = { unenrollOpen.value = true },
                destructive = true,
            )
        }
    }
}
