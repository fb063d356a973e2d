// Stand-in for Didomi's DidomiNotReadyException: the SDK was called before it was ready.
package io.didomi.sdk.exceptions;

public class DidomiNotReadyException extends Exception {

    public DidomiNotReadyException() {
        super("Didomi SDK is not ready");
    }
}
