/*
 * Fetches remote SDK settings on a background thread and writes the decoded values into
 * PersistedConfig and, when one is given, into the RetentionTracker. Attempts are gated by the
 * foreground and connectivity flags, which the two public callbacks set, and by hasCompletedFetch,
 * which turns every later attempt into a no-op once a 200 response has been fully applied. A
 * stored settingsNextPollAt timestamp can postpone the request. A failure schedules an
 * exponential-backoff retry on the main looper, and going to background or offline cancels any
 * pending retry. The constructor starts the first attempt.
 */
package com.elmeren.sdk.android;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class SdkSettingsFetcher {

    /**
     * 86,400 seconds: the cap on a single backoff delay.
     */
    private static final double MAX_RETRY_DELAY_SECS = 24 * 60 * 60;
    // limit how far into the future we are willing to poll for settings - 28 days in seconds
    private static final double MAX_POLL_AT_OFFSET_SECS = 28 * 24 * 60 * 60;

    private final String sdkApiDomain;
    private final String token;
    private final PersistedConfig config;
    private final RetentionTracker retentionTracker;

    /**
     * True from the start of an attempt until retryRunnable or stopFetchingSettings clears it. It
     * is not reset on success, where hasCompletedFetch blocks further attempts instead.
     */
    private boolean isFetchingSettings = false;
    /**
     * Both flags start true, so the constructor's fetch can run before any callback reports the
     * real state.
     */
    private boolean isInForeground = true;
    private boolean hasNetworkConnectivity = true;
    /**
     * Set only on the worker thread, after every setting from a 200 response has been applied.
     */
    private boolean hasCompletedFetch = false;
    /**
     * Consecutive failures since the last fresh trigger; it sets the backoff exponent.
     */
    private int currentAttempt = 0;
    /**
     * Bound to the main looper, so retries run on the main thread even though failures are
     * detected on the worker thread.
     */
    private final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main looper. A failed attempt leaves isFetchingSettings true, which blocks
     * fetchSettingsIfNeeded until this retry clears it. The retry fetches only while in the
     * foreground with network; otherwise the next foreground or connectivity change fetches.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // the previous attempt has finished, allow the retry to start a new fetch
            isFetchingSettings = false;
            if (shouldFetchSettings()) {
                fetchSettings();
            }
        }
    };

    public SdkSettingsFetcher(String token, String sdkApiDomain, PersistedConfig config, RetentionTracker retentionTracker) {
        this.token = token;
        this.sdkApiDomain = sdkApiDomain;
        this.config = config;
        this.retentionTracker = retentionTracker;

        // Uses the initial flags, so this first attempt proceeds unless a stored poll time is
        // still in the future.
        fetchSettingsIfNeeded();
    }

    /**
     * Fetches the settings from the SDK API.
     * Builds the settings URL, makes the request in a background thread, and handles the response.
     * If the response is valid, it stores the new settings and updates the retention tracker.
     * If the request fails, it logs an error, increments the attempt counter, and schedules a retry.
     */
    private void fetchSettings() {
        if (isFetchingSettings || hasCompletedFetch) return;

        double currentTimeSecs = System.currentTimeMillis() / 1000.0;
        // The default 0 means no poll time has been stored, so the time gate is skipped.
        double pollAt = config.getDouble("settingsNextPollAt", 0);
        if (pollAt > 0) {
            // guard against a clock rollback - is the stored poll time more than 28 days away?
            double maxFutureSecs = currentTimeSecs + MAX_POLL_AT_OFFSET_SECS;
            // For example, if the clock moved back and the stored time now lies 60 days ahead, it
            // is clamped to now plus 28 days and persisted, so the wait never exceeds 28 days.
            if (pollAt > maxFutureSecs) {
                pollAt = maxFutureSecs;
                config.storeDouble("settingsNextPollAt", pollAt);
            }
            // Returning here schedules no retry and leaves isFetchingSettings false, so the next
            // attempt waits for a later foreground or connectivity change.
            if (currentTimeSecs < pollAt) {
                // not time to poll for settings yet
                return;
            }
        }

        // Set before the thread starts so that triggers arriving meanwhile are rejected by the
        // guards.
        isFetchingSettings = true;
        ElmerenSdk.logInfo("Fetching settings");

        String urlString;

        try {
            // Every URL component, the domain included, is form-encoded as UTF-8.
            String encodedSdkApiDomain = URLEncoder.encode(this.sdkApiDomain, java.nio.charset.StandardCharsets.UTF_8.name());
            String encodedToken = URLEncoder.encode(this.token, java.nio.charset.StandardCharsets.UTF_8.name());
            String encodedPlatform = URLEncoder.encode("android", java.nio.charset.StandardCharsets.UTF_8.name());
            String encodedSdkVersion = URLEncoder.encode(ElmerenSdk.getSdkVersion(), java.nio.charset.StandardCharsets.UTF_8.name());

            urlString = "https://" + encodedSdkApiDomain + "/api/settings?token=" + encodedToken +
                    "&platform=" + encodedPlatform +
                    "&sdkVersion=" + encodedSdkVersion;
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this rethrow is not expected to run.
            throw new RuntimeException("UTF-8 encoding not supported", e);
        }

        // Android forbids network I/O on the main thread, so the request runs on a new thread.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                int responseCode = urlConnection.getResponseCode();

                // Only 200 counts as success; any other code, including other 2xx codes, takes the
                // retry path.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    reader.close();

                    String sdkSettingsJson = result.toString();
                    ElmerenSdk.logInfo("Received settings: " + sdkSettingsJson);
                    // If decoding throws, the catch below treats it as a failed attempt and
                    // schedules a retry.
                    SdkSettingsResponse sdkSettingsResponse = SdkSettingsResponse.fromJson(sdkSettingsJson);

                    // Each setting is applied only when its status is VALID; otherwise the
                    // previously stored value stays.
                    if (sdkSettingsResponse.recordRetentionAfterSecsStatus == SdkSettingsResponse.DecodeStatus.VALID) {
                        config.storeMaybeDouble("recordRetentionAfterSecs", sdkSettingsResponse.recordRetentionAfterSecs);
                        if (retentionTracker != null) {
                            ElmerenSdk.logDebug("setting record retention after secs");
                            retentionTracker.setRecordRetentionAfterSecs(sdkSettingsResponse.recordRetentionAfterSecs);
                        }
                    }

                    if (sdkSettingsResponse.resetSessionAfterSecsStatus == SdkSettingsResponse.DecodeStatus.VALID) {
                        config.storeMaybeDouble("resetSessionAfterSecs", sdkSettingsResponse.resetSessionAfterSecs);
                        if (retentionTracker != null) {
                            retentionTracker.setResetSessionAfterSecs(sdkSettingsResponse.resetSessionAfterSecs);
                        }
                    }

                    if (sdkSettingsResponse.settingsPollIntervalSecsStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.settingsPollIntervalSecs != null && sdkSettingsResponse.settingsPollIntervalSecs > 0) {
                        // For example, an interval of 3600 at a current time of 1,000,000 stores
                        // 1,003,600. A missing or non-positive interval keeps the old poll time.
                        double newPollAt = (System.currentTimeMillis() / 1000.0) + sdkSettingsResponse.settingsPollIntervalSecs;
                        config.storeDouble("settingsNextPollAt", newPollAt);
                    }

                    // Only the three listed strings are stored; any other value keeps the prior
                    // setting.
                    if (sdkSettingsResponse.sendPushTokenStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.sendPushToken != null &&
                            ("always".equals(sdkSettingsResponse.sendPushToken) || "support-only".equals(sdkSettingsResponse.sendPushToken) || "never".equals(sdkSettingsResponse.sendPushToken))) {
                        config.storeString("sendPushToken", sdkSettingsResponse.sendPushToken);
                    }

                    if (sdkSettingsResponse.sendPlayerRetentionStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.sendPlayerRetention != null &&
                            ("always".equals(sdkSettingsResponse.sendPlayerRetention) || "support-only".equals(sdkSettingsResponse.sendPlayerRetention) || "never".equals(sdkSettingsResponse.sendPlayerRetention))) {
                        config.storeString("sendPlayerRetention", sdkSettingsResponse.sendPlayerRetention);
                    }

                    // Breadcrumb limits are accepted only when positive; zero or negative values
                    // are ignored.
                    if (sdkSettingsResponse.breadcrumbsMaxSizeInBytesStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.breadcrumbsMaxSizeInBytes != null &&
                            sdkSettingsResponse.breadcrumbsMaxSizeInBytes > 0) {
                        config.updateBreadcrumbsMaxSizeInBytes(sdkSettingsResponse.breadcrumbsMaxSizeInBytes);
                    }

                    if (sdkSettingsResponse.breadcrumbsMaxItemCountStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.breadcrumbsMaxItemCount != null &&
                            sdkSettingsResponse.breadcrumbsMaxItemCount > 0) {
                        config.updateBreadcrumbsMaxItemCount(sdkSettingsResponse.breadcrumbsMaxItemCount);
                    }

                    if (sdkSettingsResponse.breadcrumbsMaxAgeInSecondsStatus == SdkSettingsResponse.DecodeStatus.VALID &&
                            sdkSettingsResponse.breadcrumbsMaxAgeInSeconds != null &&
                            sdkSettingsResponse.breadcrumbsMaxAgeInSeconds > 0) {
                        config.updateBreadcrumbsMaxAgeInSeconds(sdkSettingsResponse.breadcrumbsMaxAgeInSeconds);
                    }

                    // Runs after the limits are updated so that existing breadcrumbs are trimmed
                    // against the new values. It runs even when no limit changed.
                    ElmerenSdk.pruneBreadcrumbsForCurrentLimits();

                    if (sdkSettingsResponse.branding != null) {
                        ThemeColors colors = sdkSettingsResponse.branding.colors;
                        if (colors != null) {
                            if (colors.text != null) {
                                // Forces alpha to 0xff; for example, r=255, g=128, b=0 gives
                                // 0xffff8000.
                                int textColor = 0xff000000 | (colors.text.r << 16) | (colors.text.g << 8) | colors.text.b;
                                config.storeColor("textColor", textColor);
                            }
                            if (colors.accent != null) {
                                int accentColor = 0xff000000 | (colors.accent.r << 16) | (colors.accent.g << 8) | colors.accent.b;
                                config.storeColor("accentColor", accentColor);
                            }
                            if (colors.background != null) {
                                int backgroundColor = 0xff000000 | (colors.background.r << 16) | (colors.background.g << 8) | colors.background.b;
                                config.storeColor("backgroundColor", backgroundColor);
                            }
                            // The status bar style is stored only when a colors object is also
                            // present.
                            if (sdkSettingsResponse.branding.statusBarStyle != null) {
                                config.storeStatusBarStyle(sdkSettingsResponse.branding.statusBarStyle);
                            }
                        }
                    }

                    hasCompletedFetch = true;
                } else {
                    ElmerenSdk.logError("Error getting SDK settings, HTTP response code: " + responseCode);
                    // Incremented before scheduleRetry, so after a first failure the retry waits
                    // 2^6 = 64 seconds.
                    currentAttempt++;
                    scheduleRetry();
                }
            } catch (Exception e) {
                ElmerenSdk.logError("Error getting SDK settings", e);
                currentAttempt++;
                scheduleRetry();
            } finally {
                // Runs on success and failure alike.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }).start();
    }

    private void fetchSettingsIfNeeded() {
        if (isFetchingSettings) return;
        if (shouldFetchSettings()) {
            // A fresh trigger restarts the backoff at its shortest delay.
            currentAttempt = 0;
            fetchSettings();
        }
    }

    /**
     * Triggers an exponential backoff retry for fetching settings.
     * The delay is calculated as 2^(currentAttempt + 5) seconds (minimum 32 seconds),
     * limited to MAX_RETRY_DELAY_SECS.
     */
    private void scheduleRetry() {
        // For example, currentAttempt 3 gives 2^8 = 256 seconds, or 256,000 ms. From
        // currentAttempt 12 on, 2^17 = 131,072 exceeds 86,400, so each delay is 24 hours.
        long retryDelay = (long) (Math.min(Math.pow(2, currentAttempt + 5), MAX_RETRY_DELAY_SECS) * 1000);
        MAIN.postDelayed(retryRunnable, retryDelay);
    }

    private boolean shouldFetchSettings() {
        return this.isInForeground && this.hasNetworkConnectivity && !this.hasCompletedFetch;
    }

    /**
     * removeCallbacks drops every pending post of retryRunnable. Clearing the flag lets
     * fetchSettingsIfNeeded start again once conditions allow.
     */
    private void stopFetchingSettings() {
        isFetchingSettings = false;
        // cancel any scheduled retries
        MAIN.removeCallbacks(retryRunnable);
    }

    private void stopFetchingSettingsIfNeeded() {
        // Acts only while an attempt or retry is pending and the gates now forbid fetching.
        if (isFetchingSettings && !shouldFetchSettings()) {
            stopFetchingSettings();
        }
    }

    /**
     * Regaining connectivity resets the attempt count through fetchSettingsIfNeeded, while losing
     * it cancels pending retries.
     */
    public void onHasNetworkConnectivityChanged(boolean hasNetworkConnectivity) {
        this.hasNetworkConnectivity = hasNetworkConnectivity;
        if (hasNetworkConnectivity) {
            fetchSettingsIfNeeded();
        } else {
            stopFetchingSettingsIfNeeded();
        }
    }

    public void onIsInForegroundChanged(boolean isInForegroundNow) {
        this.isInForeground = isInForegroundNow;
        if (isInForegroundNow) {
            fetchSettingsIfNeeded();
        } else {
            stopFetchingSettingsIfNeeded();
        }
    }
}
