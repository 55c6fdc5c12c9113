package ru.privador.dpc.enrollment

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.privador.dpc.R

// Scaffold body of EnrollScreenHost: title, scan button, manual-entry toggle with the
// raw QR form, and the help card.
internal fun EnrollScreenContent(
    onScan: (onResult: (value: String, isScan: Boolean) -> Unit) -> Unit,
    onRedeem: (String, (String, Boolean) -> Unit) -> Unit,
    scope: CoroutineScope,
    onEnrolledOk: () -> Unit,
    manualExpanded: MutableState<Boolean>,
    host: EnrollmentActivity,
    loading: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    rawJson: MutableState<String>,
    helpExpanded: MutableState<Boolean>,
): @Composable (PaddingValues) -> Unit = { padding ->
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp, 16.dp),
    ) {
        Text(
            stringResource(R.string.enroll_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            stringResource(R.string.enroll_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                // A scanned QR is redeemed at once; manual choice or cancel opens the input.
                onScan { value, isScan ->
                    if (isScan && value.isNotBlank()) {
                        enrollScreenHostSubmit(onRedeem, loading, scope, snackbar, onEnrolledOk, value)
                    } else {
                        manualExpanded.value = true
                    }
                }
            },
            enabled = !loading.value,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = MaterialTheme.shapes.medium,
        ) {
            Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.enroll_scan_qr), fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { manualExpanded.value = !manualExpanded.value },
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            content = ManualEntryToggleLabel(manualExpanded),
        )
        AnimatedVisibility(
            visible = manualExpanded.value,
            content = RawQrInputForm(
                rawJson, onRedeem, scope, onEnrolledOk, loading, snackbar,
            ),
        )
        Spacer(Modifier.height(16.dp))
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            content = EnrollHelpCardContent(helpExpanded),
        )
    }
}
