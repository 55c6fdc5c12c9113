package ru.privador.dpc.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

// Плитка приложения для элемента сетки по его индексу.
internal fun AppTileByIndex(
    items: List<*>,
    activity: KioskLauncherActivity,
    onLaunch: (KioskLauncherActivity.AppEntry) -> Unit
): @Composable LazyGridItemScope.(Int) -> Unit = { index: Int ->
        val entry = items[index] as KioskLauncherActivity.AppEntry
        activity.AppTile(entry, onLaunch)
}
