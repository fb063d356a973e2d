// Stands in for the Sendbird chat SDK's PushNotificationDeliveryOption (there is no push service here).
package com.sendbird.android.message;

/**
 * Sendbird also has SUPPRESS.
 */
public enum PushNotificationDeliveryOption { DEFAULT }
