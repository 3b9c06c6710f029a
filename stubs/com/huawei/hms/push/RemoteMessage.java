// Stand-in for Huawei Mobile Services' push message (HMS Core can't be had here): a message's
// data, built as with the real Builder.
package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    private RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getDataOfMap() {
        return new HashMap<>(data);
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();

        /**
         * The destination is dropped here, while the real builder keeps it.
         */
        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
