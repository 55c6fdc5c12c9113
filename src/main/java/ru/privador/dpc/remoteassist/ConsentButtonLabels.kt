/*
 * Supplies the reject and accept button contents as composable RowScope lambdas that show
 * localized strings, so they can be passed directly as a button's content.
 */
package ru.privador.dpc.remoteassist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import ru.privador.dpc.R

/**
 * Подписи кнопок экрана согласия на удалённую помощь.
 */
internal object ConsentButtonLabels {
    /**
     * The string is looked up during composition, so the label follows the current locale.
     */
    val rejectLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ra_consent_reject))
    }

    /**
     * Built the same way as rejectLabel, but with the accept string.
     */
    val acceptLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ra_consent_accept))
    }
}
