/*
 * Builds the row content for the redeem button from the loading holder. While loading.value is
 * true it shows a compact spinner, otherwise a bold label. The flag is read inside the lambda, so
 * the content switches when it flips.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R

// Содержимое кнопки отправки: индикатор во время запроса, иначе подпись.
internal fun RedeemButtonContent(loading: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
        if (loading.value) {
           // Sized 20 dp with a 2 dp stroke and tinted with the theme's onPrimary colour.
           CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            // The label comes from the string resources, not a literal.
            Text(
                androidx.compose.ui.res.stringResource(R.string.enroll_redeem),
                fontWeight = FontWeight.SemiBold,
            )
        }
}
