// Stand-in for Braze's BrazeLogger: keeps the log level Braze is asked to log at.
package com.braze.support;

public class BrazeLogger {

    private static int logLevel;

    public static void setLogLevel(int logLevel) {
        BrazeLogger.logLevel = logLevel;
    }
}
