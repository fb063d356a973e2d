// Stands in for the Sendbird chat SDK's ChannelType.
package com.sendbird.android.channel;

/**
 * Only GROUP; Sendbird's enum also has OPEN for open channels.
 */
public enum ChannelType { GROUP }
