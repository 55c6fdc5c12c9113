/*
 * Lists three acknowledgment states, serialized as the lowercase strings "acked", "done" and
 * "failed".
 */
package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AckStatus {
    @SerialName("acked") ACKED,
    @SerialName("done") DONE,
    @SerialName("failed") FAILED,
}
