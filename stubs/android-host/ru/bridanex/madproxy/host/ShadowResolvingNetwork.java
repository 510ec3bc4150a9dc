// Stand-in for the device's per-network resolver: Network.getAllByName needs Android's
// InetAddress.getAllByNameOnNet, which the JVM lacks. Here it resolves with this machine's resolver.
package ru.bridanex.madproxy.host;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class ShadowResolvingNetwork extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // The Network itself is ignored, so every Network resolves the same way.
        return InetAddress.getAllByName(host);
    }
}
