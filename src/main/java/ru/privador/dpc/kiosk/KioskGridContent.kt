package ru.privador.dpc.kiosk

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Содержимое Scaffold kiosk-лаунчера: сетка плиток разрешённых приложений.
internal fun KioskGridContent(
    apps: List<KioskLauncherActivity.AppEntry>,
    activity: KioskLauncherActivity,
    onLaunch: (KioskLauncherActivity.AppEntry) -> Unit
): @Composable (PaddingValues) -> Unit = { padding: PaddingValues ->
    LazyVerticalGrid(
        columns = GridCells.Adaptive(96.dp),
        modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)
    ) {
        items(
            count = apps.size,
            contentType = GridItemContentTypeByIndex(
                NoGridItemContentType, apps
            ),
            itemContent = AppTileByIndex(apps, activity, onLaunch)
        )
    }
}
