package ru.privador.dpc.jit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Диагностика: хвост logcat (до LINES_LIMIT строк), с грубым PII-санитайзингом,
 * обрезанный до MAX_LOG_BYTES (берутся последние байты).
 *
 * Возвращает результат с Base64-строкой и размерами до/после обрезки.
 */
class JitDebugLogsHandler {

    /** Читает `logcat -d -t LINES_LIMIT` целиком в строку.
     * BLOCKING — вызывать из Dispatchers.IO. */
    private fun execLogcat(): String {
        val process = ProcessBuilder("logcat", "-d", "-t", LINES_LIMIT.toString())
                .redirectErrorStream(true)
                .start()
        val sb = StringBuilder(16 * 1024)
        process.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            var line: String?
            while (reader.readLine().also { line = it } != null) {
                sb.appendLine(line)
                if (sb.length > HARD_READ_CAP) break
            }
        }
        runCatching { process.waitFor() }
        return sb.toString()
    }

    /**
     * Грубые маски PII / учётных данных.
     */
    internal fun sanitizePII(input: String): String {
        var out = input
        // Bearer-токены (HTTP-заголовок)
        out = out.replace(
                Regex("""(?i)(authorization:\s*bearer\s+)\S+"""),
                "$1<REDACTED>",
        )
        // Basic-auth в байтах (base64)
        out = out.replace(
                Regex("""(?i)(authorization:\s*basic\s+)[A-Za-z0-9+/=]+"""),
                "$1<REDACTED>",
        )
        // password={значение} в формах/параметрах
        out = out.replace(
                Regex("""(?i)(password["'\s=:]+)[^\s"',;]+"""),
                "$1<REDACTED>",
        )
        // API ключи в параметре api_key / api-key / apikey
        out = out.replace(
                Regex("""(?i)(api[_-]?key["'\s=:]+)[^\s"',;]+"""),
                "$1<REDACTED>",
        )
        // session_token/token= в параметрах
        out = out.replace(
                Regex("""(?i)(token["'\s=:]+)[A-Za-z0-9._\-]{8,}"""),
                "$1<REDACTED>",
        )
        // JWT eyJ…
        out = out.replace(
                Regex("""eyJ[A-Za-z0-9_\-]+\.[A-Za-z0-9_\-]+\.[A-Za-z0-9_\-]+"""),
                "<JWT-REDACTED>",
        )
        // 13-19 цифры подряд (карточки/телефоны)
        out = out.replace(
                Regex("""\b[0-9]{13,19}\b"""),
                "<NUMERIC-REDACTED>",
        )
        return out
    }

    /** ВХОД: Dispatchers.IO. Все вычисления внутри withContext(IO). */
    suspend fun collect(): LogsResult = withContext(Dispatchers.IO) {
        // Wrap exec-failures (ENOENT/SecurityException) so the caller does not crash
        // with an opaque ProcessBuilder exception. Fall back to an explicit error
        // marker so the operator sees something happened.
        val rawResult = runCatching { execLogcat() }
        rawResult.exceptionOrNull()?.let {
            android.util.Log.w(TAG, "logcat exec failed: ${it.message}")
        }
        val raw = rawResult.fold(
            onSuccess = { it },
            onFailure = { "logcat unavailable: ${it.javaClass.simpleName}: ${it.message}" },
        )

        val sanitized = sanitizePII(raw)
        val bytes = sanitized.toByteArray(Charsets.UTF_8)
        // Cap = 1 MB — берём последние N байт (свежие логи важнее старых)
        val truncated = bytes.size > MAX_LOG_BYTES
        val sent = if (truncated) {
            bytes.copyOfRange(bytes.size - MAX_LOG_BYTES, bytes.size)
        } else bytes
        val b64 = android.util.Base64.encodeToString(sent, android.util.Base64.NO_WRAP)
        LogsResult(rawSizeBytes = bytes.size, sentSizeBytes = sent.size, truncated = truncated, base64 = b64)
    }

    data class LogsResult(
        val rawSizeBytes: Int,
        val sentSizeBytes: Int,
        val truncated: Boolean,
        val base64: String,
    )

    companion object {
        private const val TAG = "JitDebugLogsHandler"
        private const val MAX_LOG_BYTES = 1_048_576
        private const val LINES_LIMIT = 1000
        // Hard guard against a runaway process output before the size cap applies: 4× the size cap
        private const val HARD_READ_CAP = MAX_LOG_BYTES * 4
    }
}
