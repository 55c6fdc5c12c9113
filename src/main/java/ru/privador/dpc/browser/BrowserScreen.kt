/*
 * Returns a composable that shows the activity's BrowserUI for the given policy on a Surface with
 * the theme's background colour.
 */
package ru.privador.dpc.browser

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import ru.privador.core.models.BrowserPolicy

internal fun BrowserScreen(

    activity: ManagedBrowserActivity,

    policy: BrowserPolicy

): @Composable () -> Unit = {


        Surface(color = MaterialTheme.colorScheme.background) {

            activity.BrowserUI(policy)

        }


}
