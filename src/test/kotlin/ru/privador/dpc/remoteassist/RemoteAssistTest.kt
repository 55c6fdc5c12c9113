package ru.privador.dpc.remoteassist

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import ru.privador.dpc.R
import ru.privador.host.Backend
import ru.privador.host.DeviceHost
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class RemoteAssistTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
        DeviceHost.enrollStore(app)
    }

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun requestNotification(session: String): Notification? =
        notifications.allNotifications.firstOrNull {
            shadowOf(it.contentIntent).savedIntent.getStringExtra(RemoteAssistActivity.EXTRA_SESSION_ID) == session
        }

    @Test
    fun pollWorker_notifiesPendingSessionOnce_tapOpensConsent() {
        Backend.remoteAssistSessionsJson = """{"sessions":[{"session_id":"s-1","mode":"view"}]}"""
        RemoteAssistPollWorker.schedule(app)
        waitUntil("request notification") { requestNotification("s-1") != null }
        val request = requestNotification("s-1")!!
        assertEquals(RemoteAssistActivity::class.java.name, shadowOf(request.contentIntent).savedIntent.component?.className)
        assertEquals(app.getString(R.string.ra_request_title), request.extras.getString(Notification.EXTRA_TITLE))

        // The user dismissed it; the next poll sees the same session and stays quiet.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        val again = OneTimeWorkRequestBuilder<RemoteAssistPollWorker>().build()
        val wm = WorkManager.getInstance(app).apply { enqueue(again) }
        waitUntil("second poll") { wm.getWorkInfoById(again.id).get()!!.state.isFinished }
        assertEquals(null, requestNotification("s-1"))
    }

    @Test
    fun consentReject_ackedUserRejected() {
        val open = Intent(app, RemoteAssistActivity::class.java).putExtra(RemoteAssistActivity.EXTRA_SESSION_ID, "s-1")
        ActivityScenario.launch<RemoteAssistActivity>(open).use {
            compose.onNodeWithText(app.getString(R.string.ra_consent_title)).assertExists()
            compose.onNodeWithText(app.getString(R.string.ra_consent_reject)).performClick()
            val ack = Backend.awaitPost("/remote-assist/s-1/ack", 10_000)
            assertEquals("""{"accept":false,"reason":"user_rejected"}""", ack)
        }
    }

    @Test
    fun consent_captureDeniedThenGranted_startsServiceAndAcks() {
        val open = Intent(app, RemoteAssistActivity::class.java).putExtra(RemoteAssistActivity.EXTRA_SESSION_ID, "s-1")
        ActivityScenario.launch<RemoteAssistActivity>(open).use { sc ->
            val accept = app.getString(R.string.ra_consent_accept)
            compose.onNodeWithText(accept).performClick()
            sc.onActivity {
                val prompt = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(prompt, Activity.RESULT_CANCELED, null)
            }
            assertEquals("""{"accept":false,"reason":"media_projection_denied"}""",
                Backend.awaitPost("/remote-assist/s-1/ack", 10_000))
            assertEquals(null, shadowOf(app).nextStartedService)

            compose.onNodeWithText(accept).performClick()
            val grant = Intent("capture-token")
            sc.onActivity {
                val prompt = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(prompt, Activity.RESULT_OK, grant)
            }
            val svc = shadowOf(app).nextStartedService
            assertEquals(RemoteAssistService::class.java.name, svc.component?.className)
            assertEquals("s-1", svc.getStringExtra("session_id"))
            assertEquals("capture-token", svc.getParcelableExtra<Intent>("result_data")?.action)
            waitUntil("accept ack") { Backend.posted("/remote-assist/s-1/ack").size == 2 }
            assertEquals("""{"accept":true}""", Backend.posted("/remote-assist/s-1/ack")[1])
        }
    }

    @Test
    fun blankSessionId_finishesWithoutAck() {
        val activity = Robolectric.buildActivity(RemoteAssistActivity::class.java,
            Intent(app, RemoteAssistActivity::class.java)).create().get()
        assertTrue(activity.isFinishing)
        assertTrue(Backend.requests.none { "remote-assist" in it.path })
    }

    @Test
    fun controlSession_offerAnswerCandidates_gestures_endNotice() {
        Backend.remoteAssistSessionsJson = """{"sessions":[{"session_id":"s-2","mode":"control",
            "turn":{"urls":"turn:turn.privador-mdm.ru:3478","username":"u","credential":"p"}}]}"""
        val start = Intent(app, RemoteAssistService::class.java).putExtra("session_id", "s-2")
            .putExtra("mode", "control").putExtra("result_code", Activity.RESULT_OK)
            .putExtra("result_data", Intent("capture-token"))
        val service = Robolectric.buildService(RemoteAssistService::class.java, start).create().startCommand(0, 1).get()
        // Control mode without the accessibility service: the notification leads to its settings.
        val fg = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.ra_control_open_settings), fg.actions.single().title)

        waitUntil("offer and local candidates") { Backend.posted("/remote-assist/s-2/signal").size >= 3 }
        val (offer, candidate) = Backend.posted("/remote-assist/s-2/signal")
        assertTrue(offer, offer.contains(""""kind":"offer"""") && offer.contains("m=video") &&
            offer.contains("webrtc-datachannel"))
        assertTrue(candidate, candidate.contains(""""kind":"candidate""""))

        val answer = "v=0\r\no=- 1 2 IN IP4 10.0.0.2\r\ns=-\r\nt=0 0\r\n"
        Backend.addSignal("s-2", "answer", answer)
        Backend.addSignal("s-2", "candidate",
            """{"candidate":"candidate:2 1 udp 1 10.0.0.2 5000 typ host","sdpMid":"0","sdpMLineIndex":0}""")
        waitUntil("answer and candidate applied") { service.peer?.remoteCandidates?.isNotEmpty() == true }
        assertEquals(answer, service.peer!!.remoteDescription!!.description)
        assertEquals("candidate:2 1 udp 1 10.0.0.2 5000 typ host", service.peer!!.remoteCandidates.single().sdp)

        val a11y = Robolectric.setupService(RemoteControlAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(a11y, "onServiceConnected")
        service.onControlEvent("""{"type":"tap","x":100,"y":200}""")
        service.onControlEvent("""{"type":"long_press","x":30,"y":40}""")
        val gestures = shadowOf(a11y).gesturesDispatched.map { it.description().getStroke(0) }
        assertEquals(listOf(50L, 800L), gestures.map { it.duration })
        val bounds = RectF().also { gestures[1].path.computeBounds(it, true) }
        assertEquals(30f to 40f, bounds.left to bounds.top)

        Backend.addSignal("s-2", "bye", "")
        waitUntil("session stopped") { shadowOf(service).isStoppedBySelf }
        val ended = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        assertTrue(ended.contains(app.getString(R.string.ra_session_ended)))
        a11y.onUnbind(null)
    }
}
