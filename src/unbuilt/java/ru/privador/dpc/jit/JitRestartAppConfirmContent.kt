/*
 * Shows a fixed restart confirmation text as a composable function object. The text is a polite
 * live region, so accessibility services announce it once the current speech ends.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

private class JitRestartAppConfirmContent(
  private val body: String,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Text(
      text = body,
      // Announce the body politely to accessibility services.
      modifier = Modifier.semantics(mergeDescendants = false) {
        liveRegion = LiveRegionMode.Polite
        // The description repeats `body` verbatim, so spoken and visible text never diverge.
        contentDescription = body
      },
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}
