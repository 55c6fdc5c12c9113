/*
 * Builds a connection section from two URLs and a status row. The URLs come from plain token store
 * calls made each time the item composes. The status row is driven by the serviceOnline state.
 * Because that State is read during composition, a change to its value recomposes this item and
 * updates both the dot colour and the status label.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.privador.core.auth.TokenStore
import ru.privador.dpc.R
import ru.privador.dpc.theme.SuccessGreen
import ru.privador.dpc.theme.WarnAmber

/**
 * Card with the cloud connection: API base URL, MQTT broker URL, and the
 * service online/offline indicator.
 */
internal class ConnectionCardItem(
    private val tokenStore: TokenStore,
    private val serviceOnline: State<Boolean>,
) : @Composable (LazyItemScope.() -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionCard(title = stringResource(R.string.status_section_connection), icon = Icons.Default.SettingsEthernet) {
            // A missing URL falls back to a dash. The fallback still goes through shorten(), so
            // present and absent values take the same display path.
            InfoRow(Icons.Default.Public, stringResource(R.string.status_field_api), (tokenStore.getApiBaseUrl() ?: "—").shorten())
            InfoRow(Icons.Default.Router, stringResource(R.string.status_field_mqtt), (tokenStore.getMqttBrokerUrl() ?: "—").shorten())

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The colour is chosen once and reused for the dot and the status text, so the two
                // cannot differ. True gives SuccessGreen, false gives WarnAmber.
                val color = if (serviceOnline.value) SuccessGreen else WarnAmber
                // An 8 dp box clipped to a circle and filled with the chosen colour forms the
                // status dot.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(color),
                )
                Spacer(Modifier.width(10.dp))
                // weight(1f) gives this label all the remaining width, which pushes the status
                // text to the right end of the row.
                Text(
                    "Сервис",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The label follows the same boolean as the colour: true shows status_online and
                // false shows status_offline.
                Text(
                    text = if (serviceOnline.value) stringResource(R.string.status_online) else stringResource(R.string.status_offline),
                    color = color,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
