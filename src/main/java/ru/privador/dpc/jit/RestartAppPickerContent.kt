/*
 * Builds a dialog that asks the user to pick an app to restart. It warns that the app's cache and
 * data will be cleared, then lists the candidates in a scrollable column. Tapping a row hands that
 * candidate to `onItemClick` together with `onPicked`. The dialog's only button is Cancel, which
 * calls `onDismiss`.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

/**
 * Выбор приложения для перезапуска: [onPicked] получает имя пакета.
 */
@Composable
fun RestartAppPickerDialog(
  candidates: List<JitRestartAppHandler.CandidatePackage>,
  onPicked: (String) -> Unit,
  onDismiss: () -> Unit,
) {
  // Picking happens by tapping a row, not through the confirm slot, so Cancel is the only button
  // shown.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(onClick = onDismiss) { Text(stringResource(R.string.jit_cancel)) }
    },
    title = { Text(stringResource(R.string.jit_action_restart_app)) },
    text = RestartAppPickerContent(candidates, onPicked),
  )
}

/**
 * This is a plain function, not a composable. It returns a composable lambda that `AlertDialog`
 * calls in its `text` slot.
 */
private fun RestartAppPickerContent(
  packages: List<JitRestartAppHandler.CandidatePackage>,
  onPicked: (String) -> Unit,
): @Composable () -> Unit = {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      // The warning is always shown, even when `packages` is empty and the list below has no rows.
      Text(
        text = "Будут очищены кеш и данные выбранного приложения. Пользователь потеряет локальные настройки этого приложения.",
        style = MaterialTheme.typography.bodySmall,
      )
      // With a 360 dp height cap, a long candidate list scrolls inside the dialog instead of
      // pushing it off screen.
      LazyColumn(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(max = 360.dp)
          .padding(top = 12.dp),
      ) {
        // Items are keyed by package name so rows keep their state across list changes.
        items(packages.size, key = { idx -> packages[idx].packageName }) { idx ->
          val cp = packages[idx]
          // The accessibility label is built from both the app label and the package name, so apps
          // with the same label can still be told apart.
          val contentDescription = stringResource(R.string.jit_a11y_picker_item, cp.label, cp.packageName)
          TextButton(
            modifier = Modifier
              .fillMaxWidth()
              .semantics { applyItemSemantics(contentDescription) },
            onClick = { onItemClick(onPicked, cp) },
          ) {
            PickerItemContent(cp)
          }
        }
      }
    }
}
