/*
 * Walks the JVM's network interfaces, using no Android API.
 */
package com.rennono.DonkeySounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether the device has a network: some interface that is up and is not
 * the loopback one.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Stops at the first interface that is up and not loopback; a null enumeration or a
            // SocketException means false. An interface that is up need not reach the internet.
            while (!result && interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                result = networkInterface.isUp() && !networkInterface.isLoopback();
            }
        } catch (SocketException ignored) {
        }

        return result;
    }
}
