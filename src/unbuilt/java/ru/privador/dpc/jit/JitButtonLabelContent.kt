/*
 * Renders a service button's text by mapping the action to a string resource through labelResFor
 * and loading it for the current locale.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * Button content: the localized label for [action].
 */
@Composable
private fun RowScope.ServiceButtonLabel(action: JitServiceAction) {
    Text(stringResource(labelResFor(action)))
}
