/*
 * Draws a text button that closes the unenroll dialog by setting unenrollOpen to false, with no
 * other effect.
 */
package ru.privador.dpc.enrollment

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlin.jvm.functions.Function2

internal class UnenrollCancelButton(
  private val unenrollOpen: MutableState<Boolean>,
) : Function2<Composer, Int, Unit> {
  @Composable
  override fun invoke(
    composer: Composer,
    int: Int,
  ) {
    // The click lambda has no remember keys, so it keeps the first unenrollOpen reference.
    TextButton(
      onClick = remember { { unenrollOpen.value = false } },
      content = `ComposableSingletons$StatusScreenKt`.`lambda-4`,
    )
  }
}
