package ru.privador.dpc.browser

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import ru.privador.core.models.BrowserPolicy

internal class ManagedBrowserActivityOnCreateClosure1x1(

    private val activity: ManagedBrowserActivity,

    private val policy: BrowserPolicy

) : @Composable () -> Unit {

    @Composable
    override fun invoke() {

        Surface(color = MaterialTheme.colorScheme.background) {

            activity.BrowserUI(policy)

        }

    }

}
