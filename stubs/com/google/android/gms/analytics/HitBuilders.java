// Stand-in for Google Analytics (needs Google Play services, which can't be had here): a hit is
// the map of its fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder {
        protected final Map<String, String> fields = new HashMap<String, String>();

        public Map<String, String> build() {
            return fields;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder {
    }

    public static class AppViewBuilder extends HitBuilder {
    }

    public static class EventBuilder extends HitBuilder {
        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }
    }
}
