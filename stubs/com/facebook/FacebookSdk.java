// Stand-in for the Facebook SDK's FacebookSdk: keeps the app's settings; there is no Facebook server to send them to.
package com.facebook;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static String applicationId;
    private static String clientToken;
    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static boolean fullyInitialized;

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static void setClientToken(String clientToken) {
        FacebookSdk.clientToken = clientToken;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        loggingBehaviors.add(behavior);
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }
}
