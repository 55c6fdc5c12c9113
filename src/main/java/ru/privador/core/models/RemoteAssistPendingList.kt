/*
 * Holds pending remote-assist sessions as one serializable list.
 */
package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * An omitted sessions field decodes as an empty list.
 */
@Serializable
data class RemoteAssistPendingList(val sessions: List<RemoteAssistPending> = emptyList())
