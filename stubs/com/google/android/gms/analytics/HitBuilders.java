// Stand-in for Google Analytics (legacy) HitBuilders: builds hits as Measurement Protocol parameters.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        private final Map<String, String> hit = new HashMap<>();
        private int impressionCount = 0;
        private int productCount = 0;

        public ScreenViewBuilder() {
            hit.put("&t", "screenview");
        }

        /**
         * Every impression goes under list 1, whatever impressionList is; the real builder numbers
         * each distinct list name separately.
         */
        public ScreenViewBuilder addImpression(Product product, String impressionList) {
            impressionCount++;
            hit.put("&il1nm", impressionList);
            for (Map.Entry<String, String> entry : product.getParams().entrySet()) {
                hit.put("&il1pi" + impressionCount + entry.getKey(), entry.getValue());
            }
            return this;
        }

        public ScreenViewBuilder addProduct(Product product) {
            productCount++;
            for (Map.Entry<String, String> entry : product.getParams().entrySet()) {
                hit.put("&pr" + productCount + entry.getKey(), entry.getValue());
            }
            return this;
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            hit.putAll(action.getParams());
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }
}
