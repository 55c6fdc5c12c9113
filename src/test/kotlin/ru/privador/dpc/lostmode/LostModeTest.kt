package ru.privador.dpc.lostmode

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.privador.dpc.R
import ru.privador.host.HostTestApp

@RunWith(AndroidJUnit4::class)
@Config(application = HostTestApp::class)
class LostModeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun enterShowsMessageAndNumber_backSwallowed_callDials_exitCloses() {
        val lost = LostModeManager(app)
        lost.enter("Нашли телефон? Позвоните", "+79001234567")
        assertTrue(lost.isActive)
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(LostModeActivity::class.java.name, screen.component?.className)

        ActivityScenario.launch<LostModeActivity>(screen).use { sc ->
            compose.onNodeWithText("Нашли телефон? Позвоните").assertIsDisplayed()
            sc.onActivity {
                it.onBackPressedDispatcher.onBackPressed()
                assertFalse(it.isFinishing)
            }

            compose.onNodeWithText("Позвонить: +79001234567").performClick()
            val dial = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_DIAL, dial.action)
            assertEquals("tel:+79001234567", dial.dataString)

            lost.exit()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(lost.isActive)
            sc.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun blankMessageShowsDefaultTextAndNoCallButton() {
        val intent = Intent(app, LostModeActivity::class.java)
            .putExtra(LostModeManager.EXTRA_MESSAGE, "")
            .putExtra(LostModeManager.EXTRA_PHONE, "")
        ActivityScenario.launch<LostModeActivity>(intent).use {
            compose.onNodeWithText(app.getString(R.string.lost_mode_default_message)).assertIsDisplayed()
            compose.onNodeWithText("Позвонить", substring = true).assertDoesNotExist()
        }
    }
}
