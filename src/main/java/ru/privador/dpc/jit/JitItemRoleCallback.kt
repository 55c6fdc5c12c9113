package ru.privador.dpc.jit

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

/**
 * Semantics for a picker row: spoken description plus the button role.
 */
internal fun SemanticsPropertyReceiver.applyItemSemantics(itemA11y: String) {
    contentDescription = itemA11y
    role = Role.Button
}
