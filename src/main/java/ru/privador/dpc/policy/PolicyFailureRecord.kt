package ru.privador.dpc.policy

import kotlinx.serialization.Serializable

/**
 * Запись о последней ошибке применения политики. Сохраняется через [PolicySnapshot]
 * **всегда** (даже когда уведомление не показывается —
 * см. [PolicyFailureNotifier.notifyUser]).
 *
 * @property policyId     id политики, у которой случился fail.
 * @property policyVersion версия на момент применения.
 * @property occurredAt   время в UTC, формат `yyyy-MM-dd'T'HH:mm:ss'Z'`.
 * @property failed       строки с описанием не применившихся секций.
 */
@Serializable
data class PolicyFailureRecord(
    val policyId: String,
    val policyVersion: Int,
    val occurredAt: String,
    val failed: List<String>,
)
