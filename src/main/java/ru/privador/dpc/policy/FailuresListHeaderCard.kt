package ru.privador.dpc.policy

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Элемент списка — карточка с заголовком записи о сбое.
 */
internal fun FailuresListHeaderCard(
    record: PolicyFailureRecord
): @Composable LazyItemScope.() -> Unit = {
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
            content = FailuresListCardContent(record),
        )
}
