// Stand-in for Braze's Braze: there is no Braze server here. It keeps the enabled flag (while disabled, configure
// and changeUser are ignored), the configuration and the current user, and the subscribers to SDK authentication
// failures, which never come as no server checks the signature. A test reads the flag, configuration and user.
package com.braze;

import android.content.Context;

import com.braze.configuration.BrazeConfig;
import com.braze.events.BrazeSdkAuthenticationErrorEvent;
import com.braze.events.IEventSubscriber;

import java.util.ArrayList;
import java.util.List;

public class Braze {

    private static final Braze instance = new Braze();
    private static boolean enabled = true;

    private BrazeConfig config;
    private String userId;
    private String sdkAuthSignature;
    private final List<IEventSubscriber<BrazeSdkAuthenticationErrorEvent>> authenticationFailureSubscribers =
            new ArrayList<>();

    public static void enableSdk(Context context) {
        enabled = true;
    }

    public static void disableSdk(Context context) {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean configure(Context context, BrazeConfig config) {
        if (!enabled) {
            return false;
        }
        instance.config = config;
        return true;
    }

    public static Braze getInstance(Context context) {
        return instance;
    }

    public BrazeConfig getConfig() {
        return config;
    }

    public String getUserId() {
        return userId;
    }

    public void changeUser(String userId, String sdkAuthSignature) {
        if (enabled) {
            this.userId = userId;
            this.sdkAuthSignature = sdkAuthSignature;
        }
    }

    public void subscribeToSdkAuthenticationFailures(IEventSubscriber<BrazeSdkAuthenticationErrorEvent> subscriber) {
        authenticationFailureSubscribers.add(subscriber);
    }
}
