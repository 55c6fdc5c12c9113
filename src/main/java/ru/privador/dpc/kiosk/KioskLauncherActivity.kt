/*
 * Shows a launcher screen with a tile for each package that the kiosk manager allows, and keeps
 * lock task running while kiosk mode is on. At creation the allowed package names are resolved
 * through the package manager into label and icon entries, and names that fail to resolve are
 * dropped. The entries go to a Compose screen whose tiles call back to start each package's launch
 * intent. Back presses go to KioskBackPressedCallback, and each resume enters lock task again if
 * kiosk mode is enabled.
 */
package ru.privador.dpc.kiosk

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextAlign
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.ui.unit.dp
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.admin.DeviceOwnerReceiver

/**
 * Минимальный kiosk-лаунчер: рисует ТОЛЬКО иконки из разрешённого списка
 * ([KioskManager.allowedPackages]): сетка установленных из allow-list
 * приложений, тап — запуск.
 */
class KioskLauncherActivity : ComponentActivity() {

    /**
     * Built on first access from onCreate, once the activity is attached and system services can
     * be fetched; the non-null assertion throws if no DevicePolicyManager is returned.
     */
    private val kiosk: KioskManager by lazy {
        // Приложение обязано быть PrivadorDpcApp.
        val app = applicationContext as PrivadorDpcApp
        val admin = DeviceOwnerReceiver.componentName(this)
        KioskManager(
            this,
            getSystemService(android.app.admin.DevicePolicyManager::class.java)!!,
            admin
        )
    }

    /**
     * One resolved tile; the icon drawable is kept as is and turned into a bitmap only when drawn.
     */
    data class AppEntry(val packageName: String, val label: String, val icon: android.graphics.drawable.Drawable)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * Passing the activity as lifecycle owner ties the callback to this activity's lifecycle.
         */
        onBackPressedDispatcher.addCallback(this, KioskBackPressedCallback())

        /**
         * The list is built once per creation, so allow-list entries for packages installed later
         * appear only after the activity is recreated; for example three allowed names with one
         * not installed give two tiles.
         */
        val apps = kiosk.allowedPackages().mapNotNull { resolve(it) }
        setContent {
            KioskGrid(apps) { launch(it.packageName) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Держим lock-task активным, когда лаунчер снова на переднем плане.
        if (kiosk.isEnabled()) startLockTask()
    }

    private fun resolve(pkg: String): AppEntry? {
        val pm = packageManager
        // An unknown package makes getApplicationInfo throw; runCatching turns that into null so
        // the entry is skipped.
        return runCatching {
            val ai = pm.getApplicationInfo(pkg, 0)
            AppEntry(pkg, pm.getApplicationLabel(ai).toString(), pm.getApplicationIcon(ai))
        }.getOrNull()
    }

    private fun launch(pkg: String) {
        // A package with no launchable activity gives null, so the tap does nothing.
        val intent = packageManager.getLaunchIntentForPackage(pkg) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    @Composable
    private fun KioskGrid(apps: List<AppEntry>, onLaunch: (AppEntry) -> Unit) {
        Scaffold(
            topBar = {},
            content = KioskGridContent(apps, this, onLaunch)
        )
    }

    @Composable
    fun AppTile(app: AppEntry, onLaunch: (AppEntry) -> Unit) {
        // Keyed on the package name, so the 96×96 pixel bitmap is made once per package rather
        // than on every recomposition.
        val bmp = remember(app.packageName) { app.icon.toBitmap(96, 96) }
        Column(
            modifier = Modifier
                .clickable { onLaunch(app) }
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = app.label,
                modifier = Modifier.size(64.dp)
            )
            Spacer(Modifier.height(4.dp))
            // Long labels are cut to two lines so the tile height stays bounded.
            Text(
                app.label,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}
