package ru.privador.dpc.jit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

private class RestartAppPickerContent(
  private val packages: List<JitRestartAppHandler.CandidatePackage>,
  private val onPicked: (JitRestartAppHandler.CandidatePackage) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Будут очищены кеш и данные выбранного приложения. Пользователь потеряет локальные настройки этого приложения.",
        style = MaterialTheme.typography.bodySmall,
      )
      LazyColumn(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(max = 360.dp)
          .padding(top = 12.dp),
      ) {
        // Items are keyed by package name so rows keep their state across list changes.
        items(packages.size, key = { idx -> packages[idx].packageName }) { idx ->
          val cp = packages[idx]
          val contentDescription = stringResource(R.string.jit_a11y_picker_item, cp.label, cp.packageName)
          TextButton(
            modifier = Modifier
              .fillMaxWidth()
              .semantics { this.contentDescription = contentDescription },
            onClick = { onPicked(cp) },
          ) {
            Text(text = cp.label)
          }
        }
      }
    }
  }
}
