// Stands in for the Sendbird chat SDK's Role: a member's role in a channel.
package com.sendbird.android.channel;

public enum Role { OPERATOR, NONE }
