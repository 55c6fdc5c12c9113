package ru.privador.dpc.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Плитка приложения для элемента сетки по его индексу.
class KioskLauncherActivityKioskGridInvokeLambdaLambdaInlinedItemsDefaultClosure1x3x2x5(
    private val items: List<*>,
    private val activity: KioskLauncherActivity,
    private val onLaunch: (KioskLauncherActivity.AppEntry) -> Unit
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val entry = items[index] as KioskLauncherActivity.AppEntry
        activity.AppTile(entry, onLaunch)
    }
}
