/*
 * Hosts the device-enrollment screen: it turns an enrollment deep link into prefill data, hands
 * that to a Compose UI, and provides the helpers the UI calls to scan, validate and redeem QR
 * payloads. Deep links at launch and later ones arriving through onNewIntent both go through
 * parseIntentData and then renderUi, which replaces the whole screen content. launchScanner stores
 * a one-shot callback that the activity-result handler invokes and then clears. validateQr rejects
 * non-HTTPS or off-list endpoints, and formatError turns the messages those checks throw into
 * Russian user-facing text.
 */
package ru.privador.dpc.enrollment

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.privador.core.models.EnrollQR
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.theme.PrivadorDpcTheme

class EnrollmentActivity : ComponentActivity() {

    /**
     * Lazy, so the cast to the app class runs on first use rather than during construction.
     */
    internal val app: PrivadorDpcApp by lazy { application as PrivadorDpcApp }
    /**
     * Decoding with this instance tolerates payload fields that the model does not declare.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    enum class Phase { NotEnrolled, NeedConsent, Declined, Ready }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen has to be installed before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        renderUi(parseIntentData(intent))
    }

    /**
     * Enrollment is checked first, so a device without tokens reports NotEnrolled even if consent
     * is already stored.
     */
    internal fun computePhase(): Phase = when {
        !app.tokenStore.isEnrolled -> Phase.NotEnrolled
        ConsentStore.load(this) == null -> Phase.NeedConsent
        else -> Phase.Ready
    }

    /**
     * The first matching substring wins. A message like "API host 'x.com' not in allow-list" maps
     * to the allow-list text. The bare "400"/"401" checks come after the more specific ones, and
     * any unmatched message is cut to 140 characters, or replaced with a default if blank.
     */
    internal fun formatError(t: Throwable): String {
        val msg = t.message.orEmpty()
        return when {
            "must be HTTPS" in msg -> "Ссылка сервера должна быть HTTPS"
            "not in allow-list" in msg -> "Сервер не разрешён политикой безопасности"
            "scheme" in msg && "not allowed" in msg -> "Протокол MQTT не разрешён"
            "token/code empty" in msg -> "QR-код повреждён или неполный"
            "not found or expired" in msg -> "Код не найден или истёк"
            "400" in msg -> "Сервер отклонил код регистрации"
            "401" in msg -> "Токен регистрации недействителен"
            "UnknownHost" in msg || "Unable to resolve" in msg -> "Нет связи с сервером"
            msg.contains("timeout", ignoreCase = true) -> "Таймаут — проверьте интернет"
            // The type check runs after the message checks, so a serialization error whose message
            // matches an earlier pattern gets that text instead.
            t is SerializationException ->
                "Это не похоже на корректный QR-код"
            else -> msg.take(140).ifBlank { "Неизвестная ошибка" }
        }
    }

    // Accepts an allowed domain itself or any of its subdomains, but not a host
    // that merely contains the domain as a substring.
    private fun isAllowedHost(host: String): Boolean =
        ALLOWED_DOMAINS.any { apex ->
            host == apex || host.endsWith(".$apex")
        }

    // ── QR Scanner integration ──────────────────────────────────────

    private var pendingScanCallback: ((String, Boolean) -> Unit)? = null

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val scannerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        val code = result.resultCode
        // A successful result without a "qr" extra still reports isScan = true with an empty
        // value.
        if (code == RESULT_OK && data != null) {
            val qrValue = data.getStringExtra("qr") ?: ""
            pendingScanCallback?.invoke(qrValue, true)
        } else if (code == RESULT_CANCELED && data != null && data.getBooleanExtra("manual", false)) {
            // User chose to enter code manually
            pendingScanCallback?.invoke("", false)
        } else {
            // Any other outcome, including a plain cancel, reports the same ("", false) as the
            // manual-entry branch.
            pendingScanCallback?.invoke("", false)
        }
        // Cleared so that a later result cannot reach an old callback.
        pendingScanCallback = null
    }

    internal fun launchScanner(onResult: (value: String, isScan: Boolean) -> Unit) {
        pendingScanCallback = onResult
        scannerLauncher.launch(Intent(this, QrScannerActivity::class.java))
    }

    private fun parseIntentData(intent: Intent?): EnrollPrefill? {
        val data = intent?.data ?: return null
        if (data.scheme?.lowercase() != "privador" || data.host?.lowercase() != "enroll") return null

        // A payload parameter takes precedence. If its URL-safe Base64 is malformed, the result is
        // null, and the individual query parameters are not consulted.
        val payload = data.getQueryParameter("payload")
        if (!payload.isNullOrBlank()) {
            return try {
                val rawJsonFromPayload =
                    String(Base64.decode(payload, Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8)
                EnrollPrefill(rawJson = rawJsonFromPayload)
            } catch (_: IllegalArgumentException) {
                null
            }
        }

        // "server" falls back to "api", and "token" to "enroll_token", only when the first is
        // absent. A present but empty parameter trims to "" and blocks the fallback.
        val code = data.getQueryParameter("code")?.trim()?.uppercase()
        val server = data.getQueryParameter("server")?.trim()
            ?: data.getQueryParameter("api")?.trim()
        val mqtt = data.getQueryParameter("mqtt")?.trim()
        val token = data.getQueryParameter("token")?.trim()
            ?: data.getQueryParameter("enroll_token")?.trim()

        // Without a short code, the link gives no prefill at all.
        if (code.isNullOrBlank()) return null
        // With all three endpoint fields present, a full EnrollQR JSON is built so the UI can
        // redeem it. Otherwise only the separate fields are passed on.
        return if (!server.isNullOrBlank() && !token.isNullOrBlank() && !mqtt.isNullOrBlank()) {
            val rawJson = Json.encodeToString(
                EnrollQR.serializer(),
                EnrollQR(
                    api = server,
                    mqtt = mqtt,
                    token = token,
                    code = code
                )
            )
            EnrollPrefill(rawJson = rawJson, shortCode = code, server = server, mqtt = mqtt, token = token)
        } else {
            EnrollPrefill(shortCode = code, server = server, mqtt = mqtt, token = token)
        }
    }

    internal fun redeemAsync(rawJson: String, onResult: (String, Boolean) -> Unit) {
        // Runs in lifecycleScope, so the work is cancelled when the activity is destroyed.
        lifecycleScope.launch(block = RedeemQrTask(rawJson, this, onResult))
    }

    data class EnrollPrefill(
        val rawJson: String? = null,
        val shortCode: String? = null,
        val server: String? = null,
        val mqtt: String? = null,
        val token: String? = null
    )

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        /**
         * Replaces the stored intent so that later getIntent calls see the newest link.
         */
        setIntent(intent)
        val deeplinkData = parseIntentData(intent)
        if (deeplinkData == null) return
        // An already enrolled device ignores new enrollment deep links.
        if (app.tokenStore.isEnrolled) return
        renderUi(deeplinkData)
    }

    private fun renderUi(deeplinkData: EnrollPrefill? = null) {
        setContent {
            // Exposes this activity to composables through LocalEnrollmentActivity, so they can
            // reach helpers such as launchScanner and redeemAsync.
            CompositionLocalProvider(LocalEnrollmentActivity provides this@EnrollmentActivity) {
                PrivadorDpcTheme(content = EnrollmentPhaseContent(this@EnrollmentActivity, deeplinkData))
            }
        }
    }

    internal fun validateQr(qr: EnrollQR) {
        val apiUri = Uri.parse(qr.api)
        require(apiUri.scheme?.equals("https", ignoreCase = true) == true) { "API URL must be HTTPS" }
        val apiHost = (apiUri.host ?: "").lowercase()
        require(isAllowedHost(apiHost)) { "API host '$apiHost' not in allow-list" }

        val mqttUri = Uri.parse(qr.mqtt)
        val mqttScheme = (mqttUri.scheme ?: "").lowercase()
        // Only TLS-based MQTT schemes are accepted, compared in lowercase.
        require(mqttScheme in ALLOWED_MQTT_SCHEMES) { "MQTT scheme '$mqttScheme' not allowed" }
        val mqttHost = (mqttUri.host ?: "").lowercase()
        require(isAllowedHost(mqttHost)) { "MQTT host '$mqttHost' not in allow-list" }

        // The token and code are checked last, so endpoint errors are reported before empty
        // fields.
        require(qr.token.isNotBlank() && qr.code.isNotBlank()) { "QR token/code empty" }
    }

    // Falls back to ANDROID_ID when the serial number may not be read.
    fun getSerial(): String =
        try {
            Build.getSerial()
        } catch (_: SecurityException) {
            // If ANDROID_ID is also null, the literal "unknown" is returned.
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        }

    internal companion object {
        val ALLOWED_DOMAINS = setOf(
            "privador-mdm.ru"
        )
        val ALLOWED_MQTT_SCHEMES = setOf("ssl", "tls", "mqtts")

        const val MAX_QR_LENGTH = 4096
    }
}
