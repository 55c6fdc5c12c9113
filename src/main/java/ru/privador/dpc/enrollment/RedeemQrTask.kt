package ru.privador.dpc.enrollment

import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import ru.privador.core.api.PrivadorApi
import ru.privador.core.models.EnrollQR
import ru.privador.core.models.RedeemRequest
import ru.privador.dpc.R
import ru.privador.dpc.command.CommandHandler
import ru.privador.dpc.remoteassist.RemoteAssistPollWorker
import ru.privador.dpc.service.MqttCommandService
import ru.privador.dpc.worker.DailySyncWorker
import ru.privador.dpc.worker.ScheduleCheckWorker

// Coroutine body for redeemAsync.
//
// Validates the scanned QR, redeems it together with the device fingerprint
// for device credentials, persists them and starts MQTT + sync. Any failure
// is reported through callback(formatError(...), false).
internal class RedeemQrTask(
    private val rawQr: String,
    private val activity: EnrollmentActivity,
    private val callback: (message: String, success: Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val trimmed = rawQr.trim()
            // Length-cap the input before parsing.
            if (trimmed.length > EnrollmentActivity.MAX_QR_LENGTH) {
                throw IllegalArgumentException(
                    "QR payload too long (${trimmed.length} > ${EnrollmentActivity.MAX_QR_LENGTH})"
                )
            }
            if (!trimmed.startsWith("{")) {
                throw IllegalArgumentException("QR is not JSON")
            }
            val raw = activity.json.decodeFromString(EnrollQR.serializer(), trimmed)
            activity.validateQr(raw)

            val api = PrivadorApi(
                raw.api,
                { raw.token },
                "PrivadorDpc/0.2.3 Android",
            )
            val redeem = api.redeem(
                RedeemRequest(
                    raw.code,
                    raw.token,
                    mapOf(
                        "serial" to activity.getSerial(),
                        "model" to Build.MODEL,
                        "manufacturer" to Build.MANUFACTURER,
                        "os_version" to "Android ${Build.VERSION.RELEASE}",
                    ),
                )
            )

            activity.app.tokenStore.apply {
                apiBaseUrl = raw.api
                mqttBrokerUrl = redeem.mqttBroker
                token = redeem.deviceToken
                deviceId = redeem.deviceId
                tenantId = redeem.tenantId
                userAccount = raw.ownerLabel?.let { it to raw.role.orEmpty() }
            }
            MqttCommandService.start(activity)
            DailySyncWorker.schedule(activity)
            // What the app schedules at start for an enrolled device, scheduled as soon as it is one.
            ScheduleCheckWorker.schedule(activity)
            RemoteAssistPollWorker.schedule(activity)
            // Apply the device's assigned policies right away. Best-effort:
            // a failure is only logged and enrollment still succeeds.
            runCatching { CommandHandler(activity).applyAssignedPolicies() }
                .onFailure { Log.w("Enroll", "initial policy apply failed: ${it.message}") }
            callback(
                activity.getString(R.string.enroll_success),
                true,
            )
        } catch (t: Throwable) {
            callback(activity.formatError(t), false)
        }
    }
}
