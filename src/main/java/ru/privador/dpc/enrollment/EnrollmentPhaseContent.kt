/*
 * Builds the composable body for the enrollment activity, keeping the current phase in remembered
 * Compose state seeded from activity.computePhase(). Each branch shows one screen and hands it
 * callbacks that reassign phase, so a callback recomposes into the next branch. Unenrolling clears
 * stored credentials and consent and cancels background work before resetting to NotEnrolled.
 */
package ru.privador.dpc.enrollment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.remoteassist.RemoteAssistPollWorker
import ru.privador.dpc.service.MqttCommandService
import ru.privador.dpc.worker.DailySyncWorker

// Body of EnrollmentActivity's content. The phase drives a 4-way switch:
// NotEnrolled -> enroll UI, NeedConsent -> privacy consent, Declined ->
// consent-declined screen, Ready -> status screen.
internal fun EnrollmentPhaseContent(
    activity: EnrollmentActivity,
    prefill: EnrollmentActivity.EnrollPrefill?,
): @Composable () -> Unit = {
        var phase by remember { mutableStateOf(activity.computePhase()) }

        // Drops local credentials and consent, stops services and returns to
        // the enroll screen.
        val onUnenroll = {
            activity.app.tokenStore.clear()
            ConsentStore.clear(activity)
            MqttCommandService.stop(activity)
            DailySyncWorker.cancel(activity)
            RemoteAssistPollWorker.cancel(activity)
            phase = EnrollmentActivity.Phase.NotEnrolled
        }

        when (phase) {
            EnrollmentActivity.Phase.NotEnrolled -> {
                // After a redeem attempt the phase is recomputed from stored state rather than set
                // to a fixed value, so the next screen depends on what computePhase reads.
                EnrollScreenHost(
                    activity::launchScanner,
                    activity::redeemAsync,
                    { phase = activity.computePhase() },
                    prefill,
                )
            }
            EnrollmentActivity.Phase.NeedConsent -> {
                // Not wrapped in remember, so the snapshot is reloaded whenever this branch
                // recomposes.
                val policy = PolicySnapshot.load(activity)
                PrivacyConsentScreen(
                    policy,
                    { record: ConsentStore.Record ->
                        activity.lifecycleScope.launch {
                            /**
                             * Ready is assigned only after this returns; if it throws, the
                             * coroutine ends first and the phase stays NeedConsent.
                             */
                            persistAndUploadConsent(activity, record)
                            phase = EnrollmentActivity.Phase.Ready
                        }
                    },
                    { phase = EnrollmentActivity.Phase.Declined },
                )
            }
            EnrollmentActivity.Phase.Declined -> {
                // Retrying goes back to the consent screen; declining leaves the enrollment
                // credentials in place.
                ConsentDeclinedScreen(
                    { phase = EnrollmentActivity.Phase.NeedConsent },
                )
            }
            EnrollmentActivity.Phase.Ready -> {
                // A consent record whose upload failed is sent again.
                LaunchedEffect(Unit) {
                    // LaunchedEffect keyed on Unit runs once each time the Ready branch enters
                    // composition, not on every recomposition.
                    if (ConsentStore.hasPendingUpload(activity)) ConsentStore.tryUpload(activity, activity.app.api)
                }
                StatusScreenHost(onUnenroll)
            }
        }
}
