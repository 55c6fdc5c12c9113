package ru.privador.dpc.enrollment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.atomic.AtomicBoolean
import ru.privador.dpc.R
import ru.privador.dpc.camera.CameraFrames
import ru.privador.dpc.theme.PrivadorDpcTheme

/**
 * QR scanner started for a result by EnrollmentActivity: asks for the camera, decodes camera
 * frames as QR and returns RESULT_OK with extra "qr", or RESULT_CANCELED with "manual".
 */
class QrScannerActivity : ComponentActivity() {

    private val delivered = AtomicBoolean(false)

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> onPermissionResult(granted) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        onPermissionResult(granted)
        if (!granted) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    internal fun onPermissionResult(granted: Boolean) {
        setContent { PrivadorDpcTheme(content = QrScannerContent(this, granted)) }
    }

    internal fun finishWithResult(qr: String) {
        setResult(RESULT_OK, Intent().putExtra("qr", qr))
        finish()
    }

    internal fun finishWithCancel(manual: Boolean) {
        setResult(RESULT_CANCELED, Intent().putExtra("manual", manual))
        finish()
    }

    /** Decodes one grey-scale camera frame as a QR code; null when none is found. */
    internal fun decodeFrame(luminance: ByteArray, width: Int, height: Int): String? {
        val source = PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false)
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (_: ReaderException) {
            null
        }
    }

    @Composable
    internal fun ScannerUi(
        granted: Boolean,
        onScanned: (String) -> Unit,
        onManual: () -> Unit,
        onDismiss: () -> Unit,
    ) {
        if (granted) {
            DisposableEffect(Unit) {
                val camera = CameraFrames.open { y, w, h ->
                    val qr = decodeFrame(y, w, h)
                    if (qr != null && delivered.compareAndSet(false, true)) runOnUiThread { onScanned(qr) }
                }
                onDispose { camera.close() }
            }
        }
        Surface(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (granted) {
                    Box(
                        modifier = Modifier
                            .size(240.dp)
                            .border(3.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.large),
                    )
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.enroll_scan_qr), textAlign = TextAlign.Center)
                } else {
                    Text(stringResource(R.string.enroll_camera_permission), textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                        Text(stringResource(R.string.enroll_grant_permission))
                    }
                }
                Spacer(Modifier.height(24.dp))
                OutlinedButton(onClick = onManual, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.enroll_paste_code))
                }
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.enroll_close)) }
            }
        }
    }
}
