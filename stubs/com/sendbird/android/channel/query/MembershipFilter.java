// Stands in for the Sendbird chat SDK's MembershipFilter.
package com.sendbird.android.channel.query;

/**
 * Only ALL here; the SDK's enum has further values.
 */
public enum MembershipFilter { ALL }
