package ru.privador.core.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedeemResponse(
    @SerialName("device_id") val deviceId: String,
    @SerialName("tenant_id") val tenantId: String,
    @SerialName("device_token") val deviceToken: String,
    @SerialName("mqtt_broker") val mqttBroker: String,
)
