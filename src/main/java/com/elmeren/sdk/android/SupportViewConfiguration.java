/*
 * An immutable value passed from ElmerenSdk.openPage to SupportViewActivity: every field is final,
 * set once in the constructor and only read through getters.
 */
package com.elmeren.sdk.android;

/**
 * Everything SupportViewActivity needs to open one page, taken as a snapshot when the page is
 * requested.
 */
class SupportViewConfiguration {
  private final String domain;
  private final String path;
  private final String token;
  private final String deviceId;
  /**
   * The player and custom fields as a JSON string, built when the page was requested.
   */
  private final String metadataJson;
  private final String language;
  /**
   * Null when no config or no orientation was given; ElmerenConfig.orientation says what the value
   * means.
   */
  private final Integer orientation;

  SupportViewConfiguration(
    String domain,
    String path,
    String token,
    String deviceId,
    String metadataJson,
    String language,
    Integer orientation
  ) {
    this.domain = domain;
    this.path = path;
    this.token = token;
    this.deviceId = deviceId;
    this.metadataJson = metadataJson;
    this.language = language;
    this.orientation = orientation;
  }

  public String getDomain() {
    return domain;
  }

  public String getPath() {
    return path;
  }

  public String getToken() {
    return token;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public String getMetadataJson() {
    return metadataJson;
  }

  public String getLanguage() {
    return language;
  }

  public Integer getOrientation() {
    return orientation;
  }
}
