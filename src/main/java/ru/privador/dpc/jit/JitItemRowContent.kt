/*
 * Draws the body of one picker row inside the caller's row: the candidate's app label on top, and
 * its package name below it in a smaller, muted style.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Picker row content: the app label above its package name.
 */
@Composable
internal fun RowScope.PickerItemContent(candidate: JitRestartAppHandler.CandidatePackage) {
    // Filling the width stretches the column across the space the row gives it.
    Column(Modifier.fillMaxWidth()) {
        Text(candidate.label, style = MaterialTheme.typography.bodyLarge)
        Text(
            candidate.packageName,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
