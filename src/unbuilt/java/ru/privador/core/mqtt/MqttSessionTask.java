/*
 * Wraps one of two static unsubscribe routines as a Function0, so it can run later with the scope,
 * blocking client and command client captured at construction.
 */
package ru.privador.core.mqtt;

import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.channels.ProducerScope;

/** Calls the unsubscribe step of the commands or JIT-events MQTT flow. */
public final class MqttSessionTask implements Function0 {

    /**
     * 0 selects the commands routine, and any other value selects the JIT-events routine, with no
     * check for unexpected values.
     */
    public final int kind;

    public final ProducerScope scope;

    public final Mqtt5BlockingClient blockingClient;

    public final MqttCommandClient commandClient;

    public MqttSessionTask(ProducerScope scope, Mqtt5BlockingClient blockingClient, MqttCommandClient commandClient, int kind) {
        this.kind = kind;
        this.scope = scope;
        this.blockingClient = blockingClient;
        this.commandClient = commandClient;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MqttCommandClient$commands$1.unsubscribeCommands(this.scope, this.blockingClient, this.commandClient);
            default:
                return MqttCommandClient$jitEvents$1.unsubscribeJit(this.scope, this.blockingClient, this.commandClient);
        }
    }
}
