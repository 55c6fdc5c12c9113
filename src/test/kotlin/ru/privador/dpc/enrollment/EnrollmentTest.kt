package ru.privador.dpc.enrollment

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.core.auth.TokenStore
import ru.privador.core.models.Policy
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.admin.DeviceOwnerReceiver
import ru.privador.dpc.camera.CameraFrames
import ru.privador.dpc.policy.PolicySnapshot
import ru.privador.dpc.service.MqttCommandService
import ru.privador.host.Backend
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

/** Start, enrollment (deep link, pasted JSON, scanned QR), privacy consent, status PIN and unenroll. */
@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class EnrollmentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: PrivadorDpcApp get() = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)
    private val qrJson =
        """{"api":"${Backend.URL}","mqtt":"${Backend.MQTT_URL}","token":"enr-tok","code":"ABC123","owner_label":"Иванов","role":"driver"}"""

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        Backend.enrollCodes["ABC123"] = "enr-tok"
        DeviceHost.makeDeviceOwner(app)
    }

    @After
    fun tearDown() {
        System.clearProperty(CameraFrames.IMAGE_PROPERTY)
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            compose.mainClock.advanceTimeBy(500) // snackbars and other composition delays
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun assertEnrolledAndAtConsent() {
        waitUntil("enrolled") { app.tokenStore.isEnrolled }
        val store = app.tokenStore
        assertEquals(Backend.DEVICE_TOKEN, store.token)
        assertEquals(Backend.URL, store.apiBaseUrl)
        assertEquals(Backend.MQTT_URL, store.mqttBrokerUrl)
        assertEquals("Bearer enr-tok", Backend.requests.first { it.path.endsWith("/enrollments/redeem") }.authorization)
        assertEquals(MqttCommandService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        waitUntil("consent") { shown(str(R.string.consent_heading)) }
    }

    @Test
    fun start_createsChannelAndOpensEnrollScreen() {
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!
            .getNotificationChannel(PrivadorDpcApp.CHANNEL_SERVICE))
        ActivityScenario.launch(EnrollmentActivity::class.java).use {
            compose.onNodeWithText(str(R.string.enroll_scan_qr)).assertExists()
        }
    }

    @Test
    fun deepLink_enrollsAgainstBackend_andReachesConsent() {
        val link = Uri.parse("privador://enroll?code=abc123&server=${Backend.URL}&mqtt=${Backend.MQTT_URL}&token=enr-tok")
        ActivityScenario.launch<EnrollmentActivity>(Intent(Intent.ACTION_VIEW, link).setClass(app, EnrollmentActivity::class.java)).use {
            assertEnrolledAndAtConsent()
        }
    }

    @Test
    fun pastedQrJson_enrolls_andStoresOwner() {
        ActivityScenario.launch(EnrollmentActivity::class.java).use {
            compose.onNodeWithText(str(R.string.enroll_paste_code)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput(qrJson)
            compose.onNodeWithText(str(R.string.enroll_redeem)).performScrollTo().performClick()
            assertEnrolledAndAtConsent()
            assertEquals("Иванов" to "driver", app.tokenStore.userAccount)
        }
    }

    @Test
    fun scannedQr_fromImageThroughStandInCamera_enrolls() {
        val matrix = QRCodeWriter().encode(qrJson, BarcodeFormat.QR_CODE, 400, 400, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val img = BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 400) for (y in 0 until 400) img.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        val file = File.createTempFile("qrcode", ".png").apply { deleteOnExit() }
        ImageIO.write(img, "png", file)
        System.setProperty(CameraFrames.IMAGE_PROPERTY, file.path)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

        ActivityScenario.launch(EnrollmentActivity::class.java).use { sc ->
            compose.onNodeWithText(str(R.string.enroll_scan_qr)).performClick()
            lateinit var enroll: EnrollmentActivity
            sc.onActivity { enroll = it }
            val request = shadowOf(enroll).nextStartedActivityForResult
            assertEquals(QrScannerActivity::class.java.name, request.intent.component?.className)
            val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, request.intent).setup().get()
            waitUntil("scanner finished") { scanner.isFinishing }
            val result = shadowOf(scanner)
            assertEquals(Activity.RESULT_OK, result.resultCode)
            assertEquals(qrJson, result.resultIntent.getStringExtra("qr"))
            shadowOf(enroll).receiveResult(request.intent, result.resultCode, result.resultIntent)
            assertEnrolledAndAtConsent()
        }
    }

    @Test
    fun invalidQr_eachGivesItsOwnMessage_andNothingIsRedeemed() {
        val good = """{"api":"${Backend.URL}","mqtt":"${Backend.MQTT_URL}","token":"t","code":"C"}"""
        val cases = mapOf(
            good.replace("https://", "http://") to "Ссылка сервера должна быть HTTPS",
            good.replace("api.privador-mdm.ru", "api.privador-mdm.ru.evil.com") to "Сервер не разрешён политикой безопасности",
            good.replace("mqtts://", "tcp://") to "Протокол MQTT не разрешён",
            good.replace("\"token\":\"t\"", "\"token\":\" \"") to "QR-код повреждён или неполный",
            """{"api":"${Backend.URL}","mqtt":""" to "Это не похоже на корректный QR-код",
            ("{" + " ".repeat(5000) + "}") to "QR payload too long (5002 > 4096)",
        )
        ActivityScenario.launch(EnrollmentActivity::class.java).use { sc ->
            cases.forEach { (raw, expected) ->
                var answer: Pair<String, Boolean>? = null
                sc.onActivity { it.redeemAsync(raw) { msg, ok -> answer = msg to ok } }
                waitUntil("answer for $expected") { answer != null }
                assertEquals(expected to false, answer)
            }
        }
        assertTrue(Backend.requests.isEmpty())
        assertFalse(app.tokenStore.isEnrolled)
    }

    private fun enrolledWithPolicy(json: String) {
        DeviceHost.enrollStore(app)
        PolicySnapshot.cache(app, kotlinx.serialization.json.Json { ignoreUnknownKeys = true }.decodeFromString(Policy.serializer(), json))
    }

    @Test
    fun consentAccept_storesUploadsGrantsLocation_andShowsStatus() {
        enrolledWithPolicy("""{"id":"p","name":"p","version":1,"tracking_enabled":true}""")
        ActivityScenario.launch(EnrollmentActivity::class.java).use {
            compose.onNodeWithText(str(R.string.consent_location_title)).assertExists()
            compose.onNodeWithText(str(R.string.consent_accept)).performScrollTo().performClick()
            val body = Backend.awaitPost("/devices/me/consent", 20_000)
            assertNotNull(body)
            assertTrue(body!!.contains("\"locationTracking\":true"))
            waitUntil("status") { shown(str(R.string.status_protected_title)) }
        }
        assertEquals(true, ConsentStore.load(app)?.locationTracking)
        assertFalse(ConsentStore.hasPendingUpload(app))
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, dpm.getPermissionGrantState(
            DeviceOwnerReceiver.componentName(app), app.packageName, Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun consentDecline_showsDeclinedScreen_retryReturnsToConsent() {
        DeviceHost.enrollStore(app)
        ActivityScenario.launch(EnrollmentActivity::class.java).use {
            compose.onNodeWithText(str(R.string.consent_decline)).performScrollTo().performClick()
            compose.onNodeWithText(str(R.string.consent_decline_confirm)).performClick()
            compose.onNodeWithText(str(R.string.consent_declined_heading)).assertExists()
            compose.onNodeWithText(str(R.string.consent_declined_retry)).performClick()
            compose.onNodeWithText(str(R.string.consent_heading)).assertExists()
        }
        assertNull(ConsentStore.load(app))
        assertTrue(Backend.posted("/consent").isEmpty())
    }

    private fun atStatusWithPin(block: () -> Unit) {
        enrolledWithPolicy("""{"id":"p","name":"p","version":1,"has_admin_service_pin":true}""")
        ConsentStore.save(app, ConsentStore.Record(timestamp = 1L))
        ConsentStore.markUploaded(app)
        Backend.adminPin = "4321"
        ActivityScenario.launch(EnrollmentActivity::class.java).use {
            val shield = compose.onAllNodes(hasClickAction()).onFirst()
            repeat(5) { shield.performClick() }
            compose.onNodeWithText("PIN администратора").assertExists()
            block()
        }
    }

    private fun submitPin(pin: String) {
        val before = Backend.posted("/pin-verify").size
        compose.onNode(hasSetTextAction()).performTextReplacement(pin)
        compose.onNodeWithText("ОК").performClick()
        waitUntil("pin answer") { Backend.posted("/pin-verify").size > before && !shown("Проверяем PIN…") }
    }

    @Test
    fun statusPin_wrongNeverUnlocks_threeWrongLockOut() {
        atStatusWithPin {
            repeat(2) {
                submitPin("1111")
                compose.onNodeWithText(str(R.string.status_pin_wrong)).assertExists()
            }
            submitPin("1111")
            compose.onNodeWithText("Попробуйте через", substring = true).assertExists()
            compose.onNodeWithText("ОК").assertIsNotEnabled()
            compose.onNodeWithText("Отозвать привязку").assertDoesNotExist()
            // The countdown runs while the dialog stays open.
            val countdown = { compose.onNodeWithText("Попробуйте через", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text] }
            val first = countdown()
            Thread.sleep(1_100); compose.mainClock.advanceTimeBy(1_000)
            assertNotEquals(first, countdown())
        }
        assertEquals(3, Backend.posted("/pin-verify").size)
    }

    @Test
    fun statusPin_right_unlocksUnenroll_whichClearsAndReturnsToEnroll() {
        atStatusWithPin {
            submitPin("4321")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Отозвать привязку"))
            compose.onNodeWithText("Отозвать привязку").performClick()
            compose.onNodeWithText("Да, отозвать").performClick()
            waitUntil("enroll screen") { shown(str(R.string.enroll_scan_qr)) }
        }
        assertFalse(TokenStore(app).isEnrolled)
        assertNull(ConsentStore.load(app))
        assertEquals(MqttCommandService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
    }
}
