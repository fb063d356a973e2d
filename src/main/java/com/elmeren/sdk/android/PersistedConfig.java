/*
 * Reads support settings from one private preferences file, returning the given defaults for a key
 * never written, and creates the device id there on first request.
 */
package com.elmeren.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Support settings kept across launches in the app's shared preferences.
 */
class PersistedConfig {
  private final SharedPreferences preferences;

  public PersistedConfig(Context context) {
    preferences = context.getSharedPreferences("com.elmeren.sdk", Context.MODE_PRIVATE);
  }

  public int getColor(String key, int defaultColor) {
    return preferences.getInt(key, defaultColor);
  }

  /** "dark" draws dark status bar icons; anything else, light ones. */
  public String getStatusBarStyle() {
    return preferences.getString("statusBarStyle", "light");
  }

  /** Made once per install, so the support site knows this device across launches. */
  public String getDeviceId() {
    String deviceId = preferences.getString("deviceId", null);
    if (deviceId == null) {
      deviceId = UUID.randomUUID().toString();
      // apply writes to disk in the background but updates the in-memory preferences at once, so
      // the next call in this process returns the same id.
      preferences.edit().putString("deviceId", deviceId).apply();
    }
    return deviceId;
  }
}
