/*
 * Builds the content of a consent screen shown during enrollment, as a lambda that takes the
 * surrounding padding. It shows a heading, an intro, consent rows picked by the requirement flags
 * and the policy, a legal notice card, and accept and decline buttons. Each checkbox state and the
 * decline flag are MutableState objects owned by the caller; the rows write to them and the accept
 * action reads them. Accepting hands a ConsentStore.Record to onAccept, while declining only sets
 * declineOpen to true.
 */
package ru.privador.dpc.enrollment

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.ScreenShare
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.privador.core.models.Policy
import ru.privador.dpc.R

/**
 * Returns a lambda over PaddingValues rather than drawing directly, so the caller can pass it to a
 * slot that supplies insets. In the Column modifier, the incoming padding is applied before
 * verticalScroll, so those insets stay outside the scrolling area. The 20dp horizontal and 16dp
 * vertical padding comes after verticalScroll, so it scrolls with the content. State survives
 * recomposition only as long as the caller keeps the same MutableState instances.
 */
internal fun ConsentScreenContent(
	scroll: ScrollState,
	locationRequired: Boolean,
	policy: Policy?,
	networkRequired: Boolean,
	peripheryRequired: Boolean,
	remoteAssistOptional: Boolean,
	onAccept: (ConsentStore.Record) -> Unit,
	locationChecked: MutableState<Boolean>,
	networkChecked: MutableState<Boolean>,
	peripheryChecked: MutableState<Boolean>,
	remoteAssistChecked: MutableState<Boolean>,
	declineOpen: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { padding ->
		Column(
			modifier = Modifier
				.padding(padding)
				.fillMaxSize()
				.verticalScroll(scroll)
				.padding(20.dp, 16.dp),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			// Header row with a 48dp circular badge tinted with the primary color at 15% alpha.
			// The icon is decorative, so it has no content description.
			Row(verticalAlignment = Alignment.CenterVertically) {
				Box(
					modifier = Modifier
						.size(48.dp)
						.clip(CircleShape)
						.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
					contentAlignment = Alignment.Center
				) {
					Icon(
						imageVector = Icons.Default.PrivacyTip,
						contentDescription = null,
						tint = MaterialTheme.colorScheme.primary
					)
				}
				Spacer(modifier = Modifier.width(12.dp))
				Text(
					text = stringResource(R.string.consent_heading),
					style = MaterialTheme.typography.titleLarge,
					fontWeight = FontWeight.Bold
				)
			}
			Spacer(modifier = Modifier.height(12.dp))
			Text(
				text = stringResource(R.string.consent_intro),
				style = MaterialTheme.typography.bodyMedium,
				color = MaterialTheme.colorScheme.onSurfaceVariant
			)
			Spacer(modifier = Modifier.height(16.dp))
			// Location row is shown when required or when the policy carries a location section.
			if (locationRequired || policy?.locationPolicy != null) {
				// Receives enabled = locationRequired. When the row appears only because the
				// policy has a location section, it is shown with enabled set to false.
				ConsentRow(
					icon = Icons.Default.LocationOn,
					title = stringResource(R.string.consent_location_title),
					body = stringResource(R.string.consent_location_body),
					checked = locationChecked.value,
					onCheckedChange = {
						locationChecked.value = it
					},
					enabled = locationRequired
				)
			}
			// This row and the periphery row are built only when their flag is true, so the
			// enabled value they receive is always true. When a row is hidden, its MutableState
			// still feeds the record on accept with whatever value the caller gave it.
			if (networkRequired) {
				ConsentRow(
					icon = Icons.Default.Wifi,
					title = stringResource(R.string.consent_network_title),
					body = stringResource(R.string.consent_network_body),
					checked = networkChecked.value,
					onCheckedChange = {
						networkChecked.value = it
					},
					enabled = networkRequired
				)
			}
			if (peripheryRequired) {
				ConsentRow(
					icon = Icons.Default.Usb,
					title = stringResource(R.string.consent_periphery_title),
					body = stringResource(R.string.consent_periphery_body),
					checked = peripheryChecked.value,
					onCheckedChange = {
						peripheryChecked.value = it
					},
					enabled = peripheryRequired
				)
			}
			// The remote assistance row is shown only when remoteAssistOptional is true and always
			// receives enabled = false.
			if (remoteAssistOptional) {
				ConsentRow(
					icon = Icons.Default.ScreenShare,
					title = stringResource(R.string.consent_remote_assist_title),
					body = stringResource(R.string.consent_remote_assist_body),
					checked = remoteAssistChecked.value,
					onCheckedChange = {
						remoteAssistChecked.value = it
					},
					enabled = false
				)
			}
			Spacer(modifier = Modifier.height(16.dp))
			// A full-width legal notice card in the surfaceContainerHigh color, with small body
			// text.
			ElevatedCard(
				modifier = Modifier.fillMaxWidth(),
				colors = CardDefaults.elevatedCardColors(
					containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
				),
				content = {
					Text(
						text = stringResource(R.string.consent_legal_body),
						modifier = Modifier.padding(16.dp),
						style = MaterialTheme.typography.bodySmall
					)
				}
			)
			Spacer(modifier = Modifier.height(24.dp))
			// The timestamp and every checkbox value are read when accept runs, not during
			// composition, so the record holds the toggles as they are at the moment of the click.
			// accepted is always true here; this screen never builds a record for declining.
			val accept = {
				onAccept(
					ConsentStore.Record(
						timestamp = System.currentTimeMillis(),
						locationTracking = locationChecked.value,
						networkLogging = networkChecked.value,
						peripheryAudit = peripheryChecked.value,
						remoteAssistScreenCapture = remoteAssistChecked.value,
						accepted = true
					))
			}
			// The primary action is 54dp tall, taller than the 48dp decline button below it.
			Button(
				onClick = accept,
				modifier = Modifier
					.fillMaxWidth()
					.height(54.dp),
				shape = MaterialTheme.shapes.medium,
				content = {
					Text(text = stringResource(R.string.consent_accept))
				}
			)
			Spacer(modifier = Modifier.height(8.dp))
			// Declining builds no record and does not call onAccept; it only sets the caller's
			// declineOpen flag, and the caller decides what follows.
			OutlinedButton(
				onClick = {
					declineOpen.value = true
				},
				modifier = Modifier
					.fillMaxWidth()
					.height(48.dp),
				shape = MaterialTheme.shapes.medium,
				content = {
					Text(text = stringResource(R.string.consent_decline))
				}
			)
			Spacer(modifier = Modifier.height(16.dp))
		}
}
