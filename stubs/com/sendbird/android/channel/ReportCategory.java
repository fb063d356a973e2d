// Stands in for the Sendbird chat SDK's ReportCategory.
package com.sendbird.android.channel;

/**
 * Only SUSPICIOUS here; the SDK's enum also has HARASSING, INAPPROPRIATE and SPAM.
 */
public enum ReportCategory { SUSPICIOUS }
