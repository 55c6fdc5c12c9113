package app.mqtt;

import com.hivemq.client.internal.mqtt.MqttBlockingClient;
import com.hivemq.client.internal.mqtt.datatypes.MqttUserPropertiesImplBuilder;
import com.hivemq.client.internal.mqtt.message.disconnect.MqttDisconnect;
import com.hivemq.client.internal.mqtt.message.subscribe.MqttSubscribeBuilder;
import com.hivemq.client.internal.mqtt.message.subscribe.mqtt3.Mqtt3SubscribeViewBuilder;
import com.hivemq.client.internal.mqtt.message.unsubscribe.MqttUnsubscribeBuilder;
import com.hivemq.client.internal.mqtt.message.unsubscribe.mqtt3.Mqtt3UnsubscribeViewBuilder;
import com.hivemq.client.internal.mqtt.mqtt3.Mqtt3AsyncClientView;
import com.hivemq.client.mqtt.datatypes.MqttTopicFilter;
import com.hivemq.client.mqtt.mqtt3.message.subscribe.Mqtt3Subscription;
import com.hivemq.client.mqtt.mqtt5.datatypes.Mqtt5UserProperty;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscription;

import java.util.function.Consumer;

public final class BuilderConsumer implements Consumer {
    public final Object target;
    public final int kind;

    public BuilderConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                ((MqttUnsubscribeBuilder) this.target).addTopicFilter((MqttTopicFilter) obj);
                return;
            case 1:
                ((Mqtt3UnsubscribeViewBuilder) this.target).addTopicFilter((MqttTopicFilter) obj);
                return;
            case 2:
                ((MqttBlockingClient) this.target).disconnect((MqttDisconnect) obj);
                return;
            case 3:
                ((MqttUserPropertiesImplBuilder) this.target).add((Mqtt5UserProperty) obj);
                return;
            case 4:
                ((MqttSubscribeBuilder) this.target).addSubscription((Mqtt5Subscription) obj);
                return;
            case 5:
                ((Mqtt3SubscribeViewBuilder) this.target).addSubscription((Mqtt3Subscription) obj);
                return;
            default:
                Mqtt3AsyncClientView.a((Consumer) this.target, (Mqtt5Publish) obj);
                return;
        }
    }
}
