// Stands in for the Sendbird chat SDK's SendbirdException: an error the in-memory ChatServer answers with.
package com.sendbird.android.exception;

public class SendbirdException extends Exception {
    private final int code;

    public SendbirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
