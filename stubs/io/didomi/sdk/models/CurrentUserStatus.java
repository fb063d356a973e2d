// Stand-in for Didomi's CurrentUserStatus: the user's consent to each purpose.
package io.didomi.sdk.models;

import java.util.Map;

/**
 * Holds purposes only; Didomi's CurrentUserStatus also reports each vendor's status.
 */
public class CurrentUserStatus {

    private final Map<String, PurposeStatus> purposes;

    public CurrentUserStatus(Map<String, PurposeStatus> purposes) {
        this.purposes = purposes;
    }

    public Map<String, PurposeStatus> getPurposes() {
        return purposes;
    }

    public static class PurposeStatus {
        private final boolean enabled;

        public PurposeStatus(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean getEnabled() {
            return enabled;
        }
    }
}
