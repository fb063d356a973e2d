/*
 * Copies a string to the system clipboard as plain text labelled "suid", using the activity stored
 * by init, which must run first.
 */
package org.norvanex.cpp;

import android.content.ClipData;
import android.content.ClipboardManager;

public class Clipboard
{
    private static AppActivity _context;

    public static void init(AppActivity context)
    {
        _context = context;
    }

    public static void copyToClipboard(String suid)
    {
        ClipboardManager clipboard = (ClipboardManager) _context.getSystemService(_context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("suid", suid);
        clipboard.setPrimaryClip(clip);
    }
}
