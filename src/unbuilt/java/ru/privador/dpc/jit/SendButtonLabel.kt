/*
 * Renders a send-button label as a row-scoped composable. It shows a fixed literal rather than a
 * string resource, so its text does not come from resources.
 */
package ru.privador.dpc.jit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object SendButtonLabel : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
      // Skip when the parameters are unchanged and the composer allows skipping.
      if ((changed and 0x11) != 0x10 || !composer.skipping) {
          // When tracing is active, the Text call is bracketed by a start event carrying this
          // object's key and label and a matching end event.
          if (isTraceInProgress()) {
              traceEventStart(-1243812038, changed, -1,
                  "ru.privador.dpc.jit.ComposableSingletons${'$'}JitServiceActivityKt.lambda-7.<anonymous> (JitServiceActivity.kt:634)") }
            Text("Отправить")
          if (isTraceInProgress()) {
              traceEventEnd() }
        } else {
              // Reuses the earlier output when the skip test passes.
              composer.skipToGroupEnd()
          }
  }
}
