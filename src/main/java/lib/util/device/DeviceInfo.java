/*
 * Reads identity values from the system with no caching, so each call queries the network
 * interfaces or the settings again.
 */
package lib.util.device;

import android.os.Build;
import android.provider.Settings;

import com.dorravik.newvideotwo.NewDTVApp;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The box's identity: its network MAC address and its device id.
 */
public class DeviceInfo {

    private static final String NO_MAC = "00:00:00:00:00:00";

    /**
     * The MAC of eth0 (else wlan0) as "AA:BB:CC:DD:EE:FF", or all zeros when none can be read.
     */
    public static String getMacAddress() {
        // eth0 wins over wlan0 when both have an address.
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName(name);
                // A missing interface gives null, and an interface without a readable address
                // gives a null or empty array; in either case the next name is tried.
                byte[] mac = networkInterface == null ? null : networkInterface.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    StringBuilder text = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints a byte as its unsigned value, so -1 becomes "FF"; a colon
                        // goes before every byte but the first.
                        text.append(text.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return text.toString();
                }
            } catch (SocketException e) {
                // try the next interface
            }
        }
        return NO_MAC;
    }

    /**
     * The system's ANDROID_ID, or the build serial when it is not available.
     */
    public static String getDeviceId() {
        NewDTVApp app = NewDTVApp.getInstance();
        // Before the Application instance exists, getInstance gives null and the build serial is
        // used instead.
        String id = app == null ? null
                : Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : Build.SERIAL;
    }
}
