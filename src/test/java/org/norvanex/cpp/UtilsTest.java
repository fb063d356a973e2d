/*
 * Checks Utils' device and system queries against Robolectric's faked Build fields, settings and
 * connectivity, launching the activity where a context is needed.
 */
package org.norvanex.cpp;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest extends AppActivityTestCase {

    @Test
    public void changesCase() {
        assertEquals("total battle", Utils.toLowerCase("Total Battle"));
        assertEquals("TOTAL BATTLE", Utils.toUpperCase("Total Battle"));
    }

    @Test
    public void reportsTheSystemVersion() {
        assertEquals(35, Utils.getOSVersionCode());
        assertEquals(Build.VERSION.RELEASE, Utils.getOSVersion());
    }

    @Test
    public void deviceNameNamesTheMakerOnce() {
        // Lower-case "acme" comes back capitalised as "Acme". The model "Acme X1" already begins
        // with the maker, so the maker is not repeated.
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("Acme X1");
        assertEquals("Acme X1", Utils.getDeviceName());
        assertEquals("Acme", Utils.getManufacturerName());

        // A model without the maker in front gets "Acme " prefixed.
        ShadowBuild.setModel("Z9");
        assertEquals("Acme Z9", Utils.getDeviceName());
    }

    @Test
    public void noPointerDeviceMeansNoMouse() {
        assertEquals(1, Utils.getMouseState());
    }

    @Test
    public void userDeviceNameFallsBackToTheBluetoothName() {
        launch();
        // With neither setting written the answer is "", not null.
        assertEquals("", Utils.getUserDeviceName());
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "Kim's tablet");
        assertEquals("Kim's tablet", Utils.getUserDeviceName());
        // The global device_name wins over the secure bluetooth_name once both are set.
        Settings.Global.putString(activity.getContentResolver(), "device_name", "Kim's phone");
        assertEquals("Kim's phone", Utils.getUserDeviceName());
    }

    /**
     * Each string is an address with its prefix length, as LinkAddress parses it.
     */
    private static LinkProperties addresses(String... addresses) {
        LinkProperties properties = new LinkProperties();
        for (String address : addresses) {
            properties.addLinkAddress(new LinkAddress(address));
        }
        return properties;
    }

    @Test
    public void localIpAddressIsTheVpnsIpv4BeforeTheActiveNetworks() {
        launch();
        ShadowConnectivityManager connectivity =
                shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        Network active = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetwork();
        connectivity.setLinkProperties(active, addresses("2001:db8::5/64", "192.168.1.23/24"));
        assertEquals("192.168.1.23", Utils.getLocalIpAddress());

        Network vpn = ShadowNetwork.newInstance(7);
        // The network has to be connected, with VPN type in its NetworkInfo and the VPN transport
        // in its capabilities, before Utils takes it for the VPN.
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities vpnCapabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpnCapabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        connectivity.setNetworkCapabilities(vpn, vpnCapabilities);
        connectivity.setLinkProperties(vpn, addresses("10.8.0.2/32"));
        // Once the VPN exists, its address replaces the active network's.
        assertEquals("10.8.0.2", Utils.getLocalIpAddress());
    }
}
