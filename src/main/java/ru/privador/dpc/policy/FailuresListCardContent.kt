/*
 * Builds a composable lambda with a ColumnScope receiver that shows one failure record as two
 * key-value rows in a padded column.
 */
package ru.privador.dpc.policy

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

/**
 * Содержимое карточки записи о сбое: сокращённый идентификатор политики с версией
 * и время сбоя.
 */
internal fun FailuresListCardContent(
    record: PolicyFailureRecord
): @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(12.dp)) {
            // The id is cut to its first 13 characters and the ellipsis is always added, even for
            // shorter ids; an id "abcdefghijklmnop" with version 3 shows "abcdefghijklm… v3".
            HeaderKv(
                stringResource(R.string.policy_fail_policy),
                record.policyId.take(13) + "\u2026 v" + record.policyVersion,
            )
            // The time is shown exactly as the record stores it.
            HeaderKv(stringResource(R.string.policy_fail_when), record.occurredAt)
        }
}
