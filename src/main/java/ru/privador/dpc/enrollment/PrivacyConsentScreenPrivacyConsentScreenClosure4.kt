package ru.privador.dpc.enrollment

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PrivacyConsentScreenPrivacyConsentScreenClosure4(
    private val declineOpen: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only hides the decline dialog
        val onClick = remember {
            {
                declineOpen.value = false
            }
        }
        TextButton(
            onClick = onClick,
            content = `ComposableSingletons$PrivacyConsentScreenKt`.`lambda-7`,
        )
    }
}
