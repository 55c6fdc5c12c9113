package ru.privador.core.models

import kotlinx.serialization.Serializable

/**
 * Отчёт о смене SIM-карты (IMSI/ICCID/оператор).
 */
@Serializable
data class SimChangeReport(
    val imsi: String,
    val iccid: String = "",
    val operator: String = "",
)
