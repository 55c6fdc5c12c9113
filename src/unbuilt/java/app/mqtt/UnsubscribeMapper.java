package app.mqtt;

import com.hivemq.client.internal.mqtt.datatypes.MqttTopicFilterImpl;
import com.hivemq.client.internal.mqtt.datatypes.MqttUserPropertiesImpl;
import com.hivemq.client.internal.mqtt.message.unsubscribe.MqttUnsubscribeBuilder;

import java.util.function.Function;

public final class UnsubscribeMapper implements Function {
    public final MqttUnsubscribeBuilder builder;
    public final int kind;

    public UnsubscribeMapper(MqttUnsubscribeBuilder builder, int kind) {
        this.kind = kind;
        this.builder = builder;
    }

    public final Object apply(Object obj) {
        switch (this.kind) {
            case 0:
                return this.builder.topicFilter((MqttTopicFilterImpl) obj);
            case 1:
                return this.builder.addTopicFilter((MqttTopicFilterImpl) obj);
            default:
                return this.builder.userProperties((MqttUserPropertiesImpl) obj);
        }
    }
}
