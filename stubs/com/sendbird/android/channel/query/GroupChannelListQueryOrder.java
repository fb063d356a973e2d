// Stands in for the Sendbird chat SDK's GroupChannelListQueryOrder.
package com.sendbird.android.channel.query;

/**
 * Only LATEST_LAST_MESSAGE here; the SDK also offers chronological and alphabetical orders.
 */
public enum GroupChannelListQueryOrder { LATEST_LAST_MESSAGE }
