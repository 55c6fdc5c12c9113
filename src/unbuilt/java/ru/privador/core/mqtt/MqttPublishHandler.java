/*
 * Routes each inbound Mqtt5Publish to one of two static handlers, passing along the client and the
 * ProducerScope given at construction.
 */
package ru.privador.core.mqtt;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import java.util.function.Consumer;

import kotlinx.coroutines.channels.ProducerScope;

/** Passes inbound MQTT publish messages to the commands or JIT-events handler. */
public final class MqttPublishHandler implements Consumer {

    /**
     * 0 sends messages to the command handler. Every other value sends them to the JIT-events
     * handler, so an unknown kind is not rejected.
     */
    public final int kind;
    public final MqttCommandClient client;
    public final ProducerScope scope;

    public MqttPublishHandler(MqttCommandClient client, ProducerScope scope, int kind) {
        this.kind = kind;
        this.client = client;
        this.scope = scope;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // The cast throws ClassCastException if anything other than an Mqtt5Publish is delivered.
        Mqtt5Publish mqtt5Publish = (Mqtt5Publish) obj;
        switch (this.kind) {
            case 0:
                MqttCommandClient$commands$1.handleCommandPublish(this.client, this.scope, mqtt5Publish);
                break;
            default:
                MqttCommandClient$jitEvents$1.handleJitPublish(this.client, this.scope, mqtt5Publish);
                break;
        }
    }
}
