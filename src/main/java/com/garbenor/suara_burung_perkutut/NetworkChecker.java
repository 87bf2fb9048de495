package com.garbenor.suara_burung_perkutut;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the machine has a network: an interface that is up and is not loopback. It
 * contacts no address.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration counts as no network.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// Up means only that the interface is enabled; no route or reachability is
				// checked.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			/* no interface can be read */
		}
		return false;
	}
}
