package com.PelviTo.Mahdi;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Tells whether the device has a network at all, without asking Android for it. */
final class ConnectivityChecker {
    private ConnectivityChecker() {
    }

    /** True when some network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
