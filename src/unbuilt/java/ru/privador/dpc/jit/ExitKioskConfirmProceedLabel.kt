/*
 * Renders the proceed-button label of the exit-kiosk confirmation inside a row scope, with text
 * taken from jit_confirm_exit_kiosk_proceed.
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
import androidx.compose.ui.res.stringResource
import ru.privador.dpc.R

internal object ExitKioskConfirmProceedLabel : Function3<RowScope, Composer, Int, Unit> {
  @Composable
  @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
  override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
      // Composes unless (changed and 0x11) is exactly 0x10 and the composer allows skipping, so
      // changed = 0x01 always reaches the Text call.
      if ((changed and 0x11) != 0x10 || !composer.skipping) {
          if (isTraceInProgress()) {
              traceEventStart(-1713014349, changed, -1,
                  "ru.privador.dpc.jit.ComposableSingletons${'$'}JitServiceDialogsKt.lambda-7.<anonymous> (JitServiceDialogs.kt:175)") }
            Text(stringResource(R.string.jit_confirm_exit_kiosk_proceed))
          if (isTraceInProgress()) {
              traceEventEnd() }
        } else {
              // Skipping the group keeps the composer's slot position aligned with the previous
              // composition.
              composer.skipToGroupEnd()
          }
  }
}
