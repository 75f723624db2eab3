// Stand-in for the Mobile Ads request configuration: content rating and test device ids.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";

    private final String maxAdContentRating;
    private final List<String> testDeviceIds;

    private RequestConfiguration(String maxAdContentRating, List<String> testDeviceIds) {
        this.maxAdContentRating = maxAdContentRating;
        this.testDeviceIds = testDeviceIds;
    }

    public static class Builder {
        private String maxAdContentRating;
        private List<String> testDeviceIds = new ArrayList<>();

        public Builder setMaxAdContentRating(String rating) {
            maxAdContentRating = rating;
            return this;
        }

        public Builder setTestDeviceIds(List<String> ids) {
            testDeviceIds = new ArrayList<>(ids);
            return this;
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(maxAdContentRating, testDeviceIds);
        }
    }
}
