/*
 * Draws the lost-mode screen in Compose from the two strings LostModeActivity passes in, and holds
 * no state of its own. A centred column on a dark background shows a fixed title, then the
 * message, or a string-resource default when the message is blank. A call button appears only when
 * the phone is not blank, and pressing it just runs onCall, which the activity binds to dialing
 * the same number.
 */
package ru.privador.dpc.lostmode

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privador.dpc.R

@Composable
internal fun LostScreen(message: String, phone: String, onCall: () -> Unit) {
    // Scaffold insets arrive in pad and are applied before the background and the fixed 32dp
    // padding, so the content stays clear of system bars and then sits 32dp further in.
    Scaffold(containerColor = Color(0xFF0B1220)) { pad: PaddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .background(Color(0xFF0B1220))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                "Устройство заблокировано",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(24.dp))
            // A blank or whitespace-only message, such as "  ", shows the
            // lost_mode_default_message resource instead.
            Text(
                if (message.isBlank()) stringResource(R.string.lost_mode_default_message) else message,
                color = Color(0xFFE5E7EB),
                fontSize = 18.sp,
                textAlign = TextAlign.Center
            )
            // This is the same isNotBlank rule as callOwner's guard, so the button never appears
            // for a number the activity would ignore.
            if (phone.isNotBlank()) {
                Spacer(Modifier.height(32.dp))
                Button(onClick = onCall) {
                    // The label puts the raw phone string after a fixed prefix, unformatted.
                    Text(
                        "Позвонить: $phone",
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
    }
}
