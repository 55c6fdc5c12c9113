/*
 * Builds a lambda that, run inside a ColumnScope, draws a help card header row (icon, title and
 * toggle button) with an animated details block below it. The caller's MutableState<Boolean> is
 * the only link between the parts: the button inverts it, while the button label from
 * HelpToggleLabel and the AnimatedVisibility both read it through enrollScreenHostHelpExpanded. A
 * click therefore updates the label and shows or hides enrollHelpDetails in the same
 * recomposition. Nothing is drawn until the caller invokes the returned lambda in a column scope.
 */
package ru.privador.dpc.enrollment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

// Help card: title row with an expand/collapse toggle and the expandable details below it.
internal fun EnrollHelpCardContent(
    helpExpandedState: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 16.dp,
                    horizontal = 16.dp
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is only decorative, so its contentDescription is null and accessibility
            // services skip it; the title text carries the meaning.
            Icon(
                imageVector = Icons.Default.HelpOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            // Keeps a fixed 12dp gap between the icon and the title.
            Spacer(
                modifier = Modifier.width(
                    12.dp
                )
            )
            // weight(1f), available because this runs in the Row's scope, gives the title all
            // width left after the icon and button. This pushes the toggle button to the row's
            // end.
            Text(
                text = androidx.compose.ui.res.stringResource(
                    R.string.enroll_help_title
                ),
                modifier = Modifier.weight(
                    1.0f
                ),
                style = MaterialTheme.typography.titleSmall.copy(
                    fontWeight = FontWeight.SemiBold
                ),
            )
            // The click inverts the shared flag, so false becomes true and opens the details, and
            // true becomes false and closes them. The label is built from the same state object,
            // so it picks up the new value on recomposition.
            TextButton(
                onClick = {
                    helpExpandedState.value = !helpExpandedState.value
                },
                content = HelpToggleLabel(helpExpandedState)
            )
        }
        AnimatedVisibility(
            visible = enrollScreenHostHelpExpanded(helpExpandedState),
            content = enrollHelpDetails,
        )
}
