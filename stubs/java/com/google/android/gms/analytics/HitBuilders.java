// Stand-in for the Play services analytics SDK, which no registry serves: hits are only logged.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> _hit = new HashMap<String, String>();

        public EventBuilder setCategory(String category) {
            _hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            _hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            _hit.put("label", label);
            return this;
        }

        /**
         * Plain keys here; the SDK uses &ec, &ea, &el and adds &t=event.
         */
        public Map<String, String> build() {
            return _hit;
        }
    }
}
