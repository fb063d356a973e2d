// Stand-in for Didomi's UserStatus: here only the vendors the user enabled.
package io.didomi.sdk.models;

import java.util.Set;

public class UserStatus {

    private final Vendors vendors;

    public UserStatus(Set<String> enabledVendors) {
        vendors = new Vendors(new Ids(enabledVendors));
    }

    public Vendors getVendors() {
        return vendors;
    }

    public static class Vendors {
        private final Ids global;

        private Vendors(Ids global) {
            this.global = global;
        }

        public Ids getGlobal() {
            return global;
        }
    }

    public static class Ids {
        private final Set<String> enabled;

        private Ids(Set<String> enabled) {
            this.enabled = enabled;
        }

        public Set<String> getEnabled() {
            return enabled;
        }
    }
}
