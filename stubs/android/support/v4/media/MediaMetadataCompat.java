/* Stand-in of the support library's media metadata that the host bundles (not served here). */
package android.support.v4.media;

import java.util.HashMap;
import java.util.Map;

public class MediaMetadataCompat {
    public final Map<String, Object> values;

    MediaMetadataCompat(Map<String, Object> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Keys are not checked here; the support library throws when a known key of another type
         * gets a string.
         */
        public Builder putString(String key, String value) {
            values.put(key, value);
            return this;
        }

        public Builder putLong(String key, long value) {
            values.put(key, value);
            return this;
        }

        public MediaMetadataCompat build() {
            return new MediaMetadataCompat(new HashMap<>(values));
        }
    }
}
