package ru.privador.dpc.enrollment

import androidx.compose.material3.ExperimentalMaterial3Api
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
import locals.LocalEnrollmentActivity

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EnrollScreenHost(
    onBack: () -> Unit,
    onRedeem: (code: String, callback: (message: String, ok: Boolean) -> Unit) -> Unit,
    onEnrolledOk: () -> Unit,
    prefill: EnrollmentActivity.EnrollPrefill? = null,
) {
    val host = (LocalEnrollmentActivity.current as? EnrollmentActivity) ?: return
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Состояние JSON-поля. Стартовое значение = prefill.rawJson если есть.
    val rawJson = remember(prefill) { mutableStateOf(prefill?.rawJson.orEmpty()) }
    // Ручной ввод изначально развёрнут, только если prefill есть, но raw JSON в нём нет.
    val manualExpanded = remember(prefill) { mutableStateOf(prefill != null && prefill.rawJson == null) }
    val secondaryToggle = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }

    // Авто-сабмит при prefilled raw_json, если запрос ещё не идёт.
    LaunchedEffect(prefill) {
        val raw = prefill?.rawJson
        if (!raw.isNullOrBlank() && !loading.value) {
            // Показываем короткий snackbar чтобы юзер понимал что происходит.
            val shortSuffix = prefill?.shortCode?.let { " • $it" } ?: ""
            snackbar.showSnackbar("Регистрация по deep-link${shortSuffix}...")
            submit(onRedeem, loading, scope, snackbar, onEnrolledOk, raw)
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("Регистрация комендантом") }) },
        snackbarHost = { SnackbarHost(snackbar) },
        content = EnrollmentActivityEnrollScreenHostClosure3(
            onBack,
            onRedeem,
            scope,
            onEnrolledOk,
            manualExpanded,
            host,
            loading,
            snackbar,
            rawJson,
            secondaryToggle,
        ),
    )
}

private fun submit(
    onRedeem: (String, (String, Boolean) -> Unit) -> Unit,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    snackbar: SnackbarHostState,
    onEnrolledOk: () -> Unit,
    raw: String,
) {
    if (raw.isBlank()) return
    loading.value = true
    onRedeem(raw) { msg, ok ->
        loading.value = false
        scope.launch(block = EnrollmentActivityEnrollScreenHostSubmitClosure1x1(snackbar, ok, msg, onEnrolledOk))
    }
}
