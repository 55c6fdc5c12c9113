/*
 * Shows the commandant enrollment screen in a Material 3 scaffold and sends codes for redemption
 * through caller-supplied callbacks. EnrollScreenHost keeps the screen state: the JSON text, the
 * manual-entry and help toggles, and a loading flag. When a prefill carries raw JSON, it submits
 * that JSON once, then passes all the holders to EnrollScreenContent. enrollScreenHostSubmit
 * raises the loading flag before calling onRedeem and clears it in the callback, then launches a
 * coroutine to report the result. The small accessors below read or write those shared
 * MutableState holders.
 */
package ru.privador.dpc.enrollment

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.privador.dpc.R
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.activity.ComponentActivity

/** The activity hosting the enroll screen; provided by EnrollmentActivity.renderUi. */
internal val LocalEnrollmentActivity = staticCompositionLocalOf<ComponentActivity?> { null }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EnrollScreenHost(
    onScan: (onResult: (value: String, isScan: Boolean) -> Unit) -> Unit,
    onRedeem: (code: String, callback: (message: String, ok: Boolean) -> Unit) -> Unit,
    onEnrolledOk: () -> Unit,
    prefill: EnrollmentActivity.EnrollPrefill? = null,
) {
    // If the composition local is null or is not an EnrollmentActivity, the function returns
    // before any state is remembered, so nothing is drawn.
    val host = (LocalEnrollmentActivity.current as? EnrollmentActivity) ?: return
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Состояние JSON-поля. Стартовое значение = prefill.rawJson если есть.
    val rawJson = remember(prefill) { mutableStateOf(prefill?.rawJson.orEmpty()) }
    // Ручной ввод изначально развёрнут, только если prefill есть, но raw JSON в нём нет.
    val manualExpanded = remember(prefill) { mutableStateOf(prefill != null && prefill.rawJson == null) }
    // Unlike rawJson and manualExpanded, these two are remembered without a key, so they keep
    // their values when prefill changes.
    val helpExpanded = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    // Авто-сабмит при prefilled raw_json, если запрос ещё не идёт.
    LaunchedEffect(prefill) {
        // The effect restarts on every new prefill and cancels the previous run, so a pending
        // auto-submit is dropped if prefill changes meanwhile.
        val raw = prefill?.rawJson
        // A null or whitespace-only rawJson such as "  " skips both the snackbar and the submit,
        // and an in-flight request blocks a second one.
        if (!raw.isNullOrBlank() && !loading.value) {
            // Показываем короткий snackbar чтобы юзер понимал что происходит.
            val shortSuffix = prefill?.shortCode?.let { " • $it" } ?: ""
            // showSnackbar suspends until the snackbar is dismissed or times out, so the submit
            // below starts only afterwards.
            snackbar.showSnackbar("Регистрация по deep-link${shortSuffix}...")
            enrollScreenHostSubmit(onRedeem, loading, scope, snackbar, onEnrolledOk, raw)
        }
    }

    // The state holders themselves are passed, not their values, so the content can both read and
    // change them.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Регистрация комендантом") }) },
        snackbarHost = { SnackbarHost(snackbar) },
        content = EnrollScreenContent(
            onScan,
            onRedeem,
            scope,
            onEnrolledOk,
            manualExpanded,
            host,
            loading,
            snackbar,
            rawJson,
            helpExpanded,
        ),
    )
}

/**
 * A blank raw value returns before loading is set, so no spinner appears and onRedeem is not
 * called.
 */
internal fun enrollScreenHostSubmit(
    onRedeem: (String, (String, Boolean) -> Unit) -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbar: SnackbarHostState,
    onEnrolledOk: () -> Unit,
    raw: String,
) {
    if (raw.isBlank()) return
    loading.value = true
    // Loading is cleared before the result coroutine launches, and ok, msg and onEnrolledOk are
    // handed to RedeemResultSnackbar.
    onRedeem(raw) { msg, ok ->
        loading.value = false
        scope.launch(block = RedeemResultSnackbar(snackbar, ok, msg, onEnrolledOk))
    }
}

/**
 * Reading value during composition subscribes the caller to later changes of the same holder.
 */
internal fun enrollScreenHostRawQr(state: androidx.compose.runtime.MutableState<String>): String = state.value

internal fun enrollScreenHostSetRawQr(state: androidx.compose.runtime.MutableState<String>, value: String) {
    state.value = value
}

internal fun enrollScreenHostIsLoading(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

internal fun enrollScreenHostHelpExpanded(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

// Label of the raw QR field.
internal val enrollRawQrLabel: @Composable () -> Unit = { Text(stringResource(R.string.enroll_paste_hint)) }

// Expanded text of the help card.
internal val enrollHelpDetails: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
        stringResource(R.string.enroll_help_body),
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        style = MaterialTheme.typography.bodyMedium,
    )
}
