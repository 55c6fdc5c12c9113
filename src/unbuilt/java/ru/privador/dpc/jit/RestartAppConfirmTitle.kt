/*
 * Renders the restart-app confirmation title from jit_confirm_restart_app_title, tagged as a
 * heading so accessibility services can treat it as a title.
 */
package ru.privador.dpc.jit

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import ru.privador.dpc.R

internal object RestartAppConfirmTitle : Function2<Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(composer: Composer, changed: Int) {
      // This takes no receiver, so the skip test masks with 0x3. Changed = 0x2 on a skipping
      // composer bypasses the body, and 0x1 or 0x3 composes it.
      if ((changed and 0x3) != 0x2 || !composer.skipping) {
          if (isTraceInProgress()) {
              traceEventStart(-1885562623, changed, -1,
                  "ru.privador.dpc.jit.ComposableSingletons${'$'}JitServiceDialogsKt.lambda-6.<anonymous> (JitServiceDialogs.kt:116)") }
            // mergeDescendants=false keeps the heading flag on this Text node alone.
            Text(stringResource(R.string.jit_confirm_restart_app_title),
          Modifier.semantics(
          mergeDescendants=false
          ) { this.heading() })
          if (isTraceInProgress()) {
              traceEventEnd() }
        } else {
              composer.skipToGroupEnd()
          }
  }
}
