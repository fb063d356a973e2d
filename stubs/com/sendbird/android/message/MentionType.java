// Stands in for the Sendbird chat SDK's MentionType.
package com.sendbird.android.message;

/**
 * Sendbird also has CHANNEL.
 */
public enum MentionType { USERS }
