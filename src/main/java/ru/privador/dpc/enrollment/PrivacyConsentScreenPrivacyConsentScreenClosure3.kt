package ru.privador.dpc.enrollment

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PrivacyConsentScreenPrivacyConsentScreenClosure3(
    private val onDecline: () -> Unit,
    private val declineOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hide the decline dialog before reporting the decline
        val onClick = remember(onDecline) {
            {
                declineOpen.value = false
                onDecline()
            }
        }
        TextButton(
            onClick = onClick,
            content = `ComposableSingletons$PrivacyConsentScreenKt`.`lambda-6`,
        )
    }
}
