/*
 * Reports a network when any interface is up and not loopback; it does not test that a server can
 * be reached.
 */
package com.bellaro.SneezingSounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells, without a Context, whether the device has a network: a network interface that is up and not loopback.
 */
public final class ConnectivityChecker {

	public static boolean isConnected() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration means no interfaces, and a SocketException also ends in false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface ni = interfaces.nextElement();
				if (ni.isUp() && !ni.isLoopback()) return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}
}
