package ru.privador.dpc.jit

import androidx.annotation.StringRes

/**
 * Outcome of one JIT operation, with optional string resources for message or failure text.
 */
data class JitActionOutcome(
    val kind: JitOperationState.Kind,
    val success: Boolean,
    @StringRes val messageRes: Int?,
    @StringRes val failureRes: Int?,
    val messageArg: String? = null,
    val details: String?,
)
