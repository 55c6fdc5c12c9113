package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Label of the help card's expand/collapse button.
internal fun HelpToggleLabel(
    helpExpandedState: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
        Text(
            text = if (enrollScreenHostHelpExpanded(helpExpandedState)) {
                "Скрыть"
            } else {
                "Подробнее"
            },
            fontSize = 12.sp,
        )
}
