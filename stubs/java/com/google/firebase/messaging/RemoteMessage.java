// Stand-in for Firebase Cloud Messaging (service, not rebuilt): a data message.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String to;
    private final String messageId;
    private final int ttl;
    private final Map<String, String> data;

    private RemoteMessage(Builder b) {
        to = b.to;
        messageId = b.messageId;
        ttl = b.ttl;
        data = Collections.unmodifiableMap(new LinkedHashMap<>(b.data));
    }

    public Map<String, String> getData() {
        return data;
    }

    public static final class Builder {
        private final String to;
        private String messageId;
        private int ttl = -1;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public Builder setTtl(int ttl) {
            this.ttl = ttl;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(this);
        }
    }
}
