/*
 * Keeps a static set of supported file extensions, which setSupportedFileFormats logs and then
 * replaces.
 */
package com.helpshift;

import com.helpshift.log.HSLogger;

import java.util.Arrays;
import java.util.HashSet;

class HelpshiftCocos2dxDelegates {

    private static final String TAG = "Helpshift_CocosDeleg";

    static HashSet<String> supportedFileFormats;

    public static void setSupportedFileFormats(String[] extensions) {
        HSLogger.d(TAG, "Setting supported file formats to : " +
                (extensions == null ? null : Arrays.asList(extensions)));
        // A null or empty array keeps the previous set, and duplicate extensions collapse to one
        // entry.
        if (extensions != null && extensions.length > 0) {
            supportedFileFormats = new HashSet<>(Arrays.asList(extensions));
        }
    }
}
