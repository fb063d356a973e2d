// Stands in for the Sendbird chat SDK's MutedMemberFilter.
package com.sendbird.android.user.query;

public enum MutedMemberFilter { ALL, MUTED }
