package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

// Содержимое кнопки, сворачивающей и разворачивающей ручной ввод.
internal fun ManualEntryToggleLabel(manualExpanded: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
        Icon(
                                if (manualExpanded.value) Icons.Filled.Close else Icons.Filled.Edit,
                                contentDescription = null,
                            )
                Spacer(Modifier.width(8.dp))
        Text(
            if (manualExpanded.value) "Скрыть ввод"
            else androidx.compose.ui.res.stringResource(R.string.enroll_paste_code),
        )
}
