/*
 * Renders the enrollment status screen as one padded LazyColumn. The screen's shared state holders
 * are passed in from the caller and handed on unchanged to each list item. invoke sets the layout.
 * populateLazyColumn decides which items exist. The header and actions items are always added. The
 * device, connection and admin cards are added only while technicalUnlocked is true, which
 * AdminPinCheck sets on a 200 or 204 reply.
 */
package ru.privador.dpc.enrollment

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function3
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.DpcResources

/**
 * Holds references only; every MutableState here is owned and created elsewhere, and the items
 * below read or write it.
 */
internal class StatusScreenBody(
  private val serviceOnline: State<Boolean>,
  private val ctx: Context,
  private val tokenStore: TokenStore,
  private val tapTimes: SnapshotStateList<Long>,
  private val pinDialogOpen: MutableState<Boolean>,
  private val pinError: MutableState<String?>,
  private val helpOpen: MutableState<Boolean>,
  private val technicalUnlocked: MutableState<Boolean>,
  private val unenrollOpen: MutableState<Boolean>,
) : Function3<PaddingValues, Composer, Int, Unit> {
  /**
   * The outer padding is applied as a modifier on top of the list's own content padding of 16, 8,
   * 16 and 32 dp; composer and int are not read here.
   */
  @Composable
  override fun invoke(
    padding: PaddingValues,
    composer: Composer,
    int: Int,
  ) {
    // The content lambda is remembered with serviceOnline, ctx and tokenStore as keys, so it is
    // rebuilt only when one of those three references changes; the other holders stay captured
    // from the first build.
    LazyColumn(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
      contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 32.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
      content = remember<LazyListScope.() -> Unit>(serviceOnline, ctx, tokenStore) {
        { populateLazyColumn(
          context = ctx,
          serviceOnline = serviceOnline,
          tapTimes = tapTimes,
          pinDialogOpen = pinDialogOpen,
          pinError = pinError,
          helpOpen = helpOpen,
          technicalUnlocked = technicalUnlocked,
          tokenStore = tokenStore,
          unenrollOpen = unenrollOpen,
          lazyColumn = this,
        ) }
      },
    )
  }

  private companion object {
    /**
     * Fills the status list: the header and help items always, the technical
     * cards and the admin section only once the admin PIN has been verified.
     */
    private fun populateLazyColumn(
      context: Context,
      serviceOnline: State<Boolean>,
      tapTimes: SnapshotStateList<Long>,
      pinDialogOpen: MutableState<Boolean>,
      pinError: MutableState<String?>,
      helpOpen: MutableState<Boolean>,
      technicalUnlocked: MutableState<Boolean>,
      tokenStore: TokenStore,
      unenrollOpen: MutableState<Boolean>,
      lazyColumn: LazyListScope,
    ) {
      // The header receives pinDialogOpen and pinError, the same holders AdminPinCheck closes or
      // fills after a PIN attempt.
      lazyColumn.item(
        content = StatusHeroItem(context, serviceOnline, tapTimes, pinDialogOpen, pinError),
      )
      lazyColumn.item(
        content = StatusActionsItem(helpOpen),
      )

      // While this is false, the list holds exactly two items.
      if (technicalUnlocked.value) {
        lazyColumn.item(
          content = DeviceCardItem(context, tokenStore),
        )
        lazyColumn.item(
          content = ConnectionCardItem(tokenStore, serviceOnline),
        )
        // The admin card is built inline, and unenrollOpen reaches it so the unenroll dialog
        // shares one flag with its cancel and confirm buttons.
        lazyColumn.item {
          SectionCard(
            title = stringResource(DpcResources.string.status_section_admin),
            icon = Icons.Default.Lock,
            AdminActionsCardContent(unenrollOpen),
          )
        }
      }
    }
  }
}
