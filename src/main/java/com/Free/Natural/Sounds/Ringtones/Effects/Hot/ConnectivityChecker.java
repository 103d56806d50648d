package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network connection.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    /**
     * @return true if a network interface other than the loopback is up
     */
    static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // A non-loopback interface being up shows only that a link exists, not that any
                // server can be reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // An error counts as no connection.
            e.printStackTrace();
        }
        return false;
    }
}
