package com.elmeren.sdk.android;

/**
 * Options for opening one support page. A null config opens the page with the defaults.
 */
public class ElmerenConfig {
  /** An ActivityInfo.SCREEN_ORIENTATION_* value; null lets the support view choose by screen size. */
  public Integer orientation;
}
