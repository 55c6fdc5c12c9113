package ru.privador.dpc.remoteassist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.privador.dpc.PrivadorDpcApp
import ru.privador.dpc.R
import ru.privador.dpc.theme.PrivadorDpcTheme

/**
 * Activity whose single purpose is to host the MediaProjection consent prompt
 * for a remote-assist session.
 *
 * Flow:
 *   1. Renders the consent screen inside Compose.
 *   2. On accept: createScreenCaptureIntent() → ActivityResultContract.
 *      On success, start RemoteAssistService as a foregroundService with
 *      the result_code + Intent, ack accept=true, finish().
 *   3. On user rejection: ack accept=false, finish().
 *      On system rejection: ack accept=false.
 */
class RemoteAssistActivity : ComponentActivity() {

    private lateinit var sessionId: String
    private lateinit var mpManager: MediaProjectionManager
    private var sessionMode: String = "view"  // hydrated lazily; default view

    // Receives the outcome of the screen capture consent prompt.
    private val mpLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Hand the result off to the foreground service.
                val svc = Intent(this, RemoteAssistService::class.java).apply {
                    putExtra("session_id", sessionId)
                    putExtra("mode", sessionMode)
                    putExtra("result_code", result.resultCode)
                    putExtra("result_data", result.data)
                }
                startForegroundService(svc)
                ackSession(true)
                finish()
            } else {
                Log.w(TAG, "MediaProjection rejected by system/user")
                rejectSession("media_projection_denied")
            }
        }

    // Acks run in the process scope: the activity finishes right after launching them.
    private fun ackSession(accept: Boolean) {
        val app = applicationContext as PrivadorDpcApp
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            try {
                app.api.remoteAssistAck(sessionId, accept)
            } catch (e: Throwable) {
                Log.w(TAG, "ack failed: ${e.message}")
            }
        }
    }

    private fun rejectSession(reason: String) {
        val app = applicationContext as PrivadorDpcApp
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            try {
                app.api.remoteAssistAck(sessionId, false, reason)
            } catch (e: Throwable) {
                Log.w(TAG, "ack(reject) failed: ${e.message}")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
        if (sessionId.isBlank()) {
            finish(); return
        }
        mpManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
            as MediaProjectionManager

        // Hydrate mode lazily — the Activity doesn't need it for the
        // consent UI but it lands in the service intent.
        (applicationContext as PrivadorDpcApp).apply {
            lifecycleScope.launch {
                try {
                    val pending = api.remoteAssistPending()
                    sessionMode = pending.sessions.firstOrNull { it.session_id == sessionId }
                        ?.mode ?: "view"
                } catch (e: Throwable) { /* keep default */ }
            }
        }

        setContent {
            PrivadorDpcTheme {
                ConsentScreen(
                    ::requestConsent,
                    ::rejectConsent,
                )
            }
        }
    }

    private fun rejectConsent() {
        rejectSession("user_rejected")
        finish()
    }

    private fun requestConsent() {
        val intent = mpManager.createScreenCaptureIntent()
        mpLauncher.launch(intent)
    }

    companion object {
        private const val TAG = "RaActivity"
        const val EXTRA_SESSION_ID = "session_id"
    }
}

@Composable
fun ConsentScreen(onAccept: () -> Unit, onReject: () -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(stringResource(R.string.ra_consent_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.ra_consent_body), style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onReject, content = ConsentButtonLabels.rejectLabel)
                Button(onClick = onAccept, content = ConsentButtonLabels.acceptLabel)
            }
        }
    }
}
