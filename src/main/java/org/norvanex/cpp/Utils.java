/*
 * Static helpers that report device facts as plain values: case conversion, OS version, mouse
 * presence, device and manufacturer names, and a local IPv4 address. Lookups that can fail catch
 * the exception, log it and return a fallback instead of throwing: an empty string or
 * MOUSE_UNKNOWN.
 */
package org.norvanex.cpp;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;

import java.net.Inet4Address;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utils {
    static final String TAG = "Utils";

    /**
     * Results of getMouseState: 0 when the scan threw, 1 when no device matched, 2 when one did.
     */
    private static final int MOUSE_UNKNOWN = 0;
    private static final int MOUSE_ABSENT = 1;
    private static final int MOUSE_PRESENT = 2;

    /**
     * Uses the device's default locale, so results can differ between locale settings.
     */
    public static String toLowerCase(String text) {
        return text.toLowerCase();
    }

    public static String toUpperCase(String text) {
        return text.toUpperCase();
    }

    public static int getOSVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * A device counts only if it is physical, reports a mouse, touchpad or (from API 27)
     * relative-mouse source, and has a vertical scroll axis; the first match returns
     * MOUSE_PRESENT.
     */
    public static int getMouseState() {
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice device = InputDevice.getDevice(id);
                if (device != null && !device.isVirtual() &&
                        (device.supportsSource(InputDevice.SOURCE_MOUSE) || device.supportsSource(InputDevice.SOURCE_TOUCHPAD) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && device.supportsSource(InputDevice.SOURCE_MOUSE_RELATIVE))) &&
                        (device.getMotionRange(MotionEvent.AXIS_VSCROLL) != null)) {
                    return MOUSE_PRESENT;
                }
            }

            return MOUSE_ABSENT;
        } catch (Exception e) {
            Log.w(TAG, "getMouseState failed", e);
        }

        return MOUSE_UNKNOWN;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Avoids repeating the maker: manufacturer "abc" with model "abc Z2" gives "Abc Z2", and model
     * "Z2" also gives "Abc Z2".
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Tries the global device name, then the system one, then the Bluetooth name, and returns the
     * first non-empty value; none found, or an exception, gives an empty string.
     */
    public static String getUserDeviceName() {
        try {
            ContentResolver r = Cocos2dxActivity.getContext().getContentResolver();
            String[] names = {
                Settings.Global.getString(r, "device_name"),
                Settings.System.getString(r, "device_name"),
                Settings.Secure.getString(r, "bluetooth_name")
            };

            for (String s : names) {
                if (s != null && !s.isEmpty())
                    return s;
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserDeviceName: " + e);
        }

        return "";
    }

    /**
     * VPN networks are checked first, and the first IPv4 address on any of them wins; only if none
     * has one is the active network used.
     */
    public static String getLocalIpAddress() {
        try {
            ConnectivityManager cm = (ConnectivityManager) Cocos2dxActivity.getContext()
                    .getSystemService(Activity.CONNECTIVITY_SERVICE);

            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    String ip = ipv4Of(cm.getLinkProperties(network));
                    if (!ip.isEmpty()) return ip;
                }
            }
            return ipv4Of(cm.getLinkProperties(cm.getActiveNetwork()));
        } catch (Exception e) {
            Log.e(TAG, "getLocalIpAddress: " + e);
        }
        return "";
    }

    /**
     * Returns the first IPv4 address in list order, skipping IPv6 entries; null link properties or
     * no IPv4 address give an empty string.
     */
    private static String ipv4Of(LinkProperties lp) {
        if (lp == null) return "";
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address) {
                return la.getAddress().getHostAddress();
            }
        }
        return "";
    }

    public static String getManufacturerName() {
        return capitalize(Build.MANUFACTURER);
    }

    /**
     * Upper-cases only the first character: "abc" becomes "Abc" and "aBC" becomes "ABC", while a
     * string that already starts with a capital is returned unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return (Character.isUpperCase(first)) ? s : Character.toUpperCase(first) + s.substring(1);
    }
}
