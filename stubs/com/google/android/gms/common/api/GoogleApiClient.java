// Stand-in for Google Play services' GoogleApiClient: only its connection state.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {

    public abstract boolean isConnected();
}
