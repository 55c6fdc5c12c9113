package ru.privador.dpc.policy

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import ru.privador.dpc.theme.PrivadorDpcTheme

/**
 * Экран с подробностями ошибки применения политики; кнопка «назад» закрывает активити.
 */
class PolicyFailureDetailsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            PrivadorDpcTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val ctx = this
                    PolicyFailureDetailsScreen(
                        onBack = { ctx.finish() },
                    )
                }
            }
        }
    }
}
