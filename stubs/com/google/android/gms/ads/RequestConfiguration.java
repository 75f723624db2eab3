// Stand-in for the Mobile Ads request configuration: the builder calls the app makes; no ad is
// ever requested, so nothing is kept.
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    public static class Builder {
        public Builder setMaxAdContentRating(String rating) {
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            return this;
        }

        /**
         * The built configuration has no getters, unlike the SDK's.
         */
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
