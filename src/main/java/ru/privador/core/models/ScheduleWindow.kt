package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Запланированный режим киоска по расписанию.
 */
@Serializable
data class ScheduleWindow(
    val days: List<Int>,
    val from: String,
    val to: String,
    val mode: String = "kiosk",
)
