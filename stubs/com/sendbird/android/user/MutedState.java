// Stands in for the Sendbird chat SDK's MutedState.
package com.sendbird.android.user;

public enum MutedState { MUTED, UNMUTED }
