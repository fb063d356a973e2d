// Stands in for the Sendbird chat SDK's ConnectionState.
package com.sendbird.android;

public enum ConnectionState { CONNECTING, OPEN, CLOSED }
