/*
 * Tests MadProxyDefaultNetworkMonitor, which registers a ConnectivityManager network callback and
 * reports the default physical network to a listener as an interface name and index. The tests
 * fetch that callback from the ConnectivityManager shadow and call it by hand with the AndroidHost
 * network. tearDown stops the monitor after each test.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MadProxyDefaultNetworkMonitorTest {
    @After
    public void tearDown() {
        MadProxyDefaultNetworkMonitor.stop();
    }

    @Test
    public void reportsThePhysicalInterfaceThenItsLoss() throws Exception {
        new AndroidHost();
        List<String> updates = new ArrayList<>();
        MadProxyDefaultNetworkMonitor.start(AndroidHost.context());
        // Only the name and index are recorded; the expensive and constrained flags are ignored
        // here.
        MadProxyDefaultNetworkMonitor.setListener((name, index, expensive, constrained) -> updates.add(name + " " + index));
        ConnectivityManager connectivity = AndroidHost.context().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        callback.onLost(network);
        // The expected output is lo with its real Java interface index, then an empty name with
        // index -1 after onLost, which toString renders as "[lo N,  -1]" with two spaces.
        assertEquals("[lo " + java.net.NetworkInterface.getByName("lo").getIndex() + ",  -1]", updates.toString());
    }

    @Test
    public void privateDnsWarningIsLoggedWhenItTurnsOn() throws Exception {
        new AndroidHost();
        MadProxyDefaultNetworkMonitor.start(AndroidHost.context());
        ConnectivityManager connectivity = AndroidHost.context().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties(connectivity.getLinkProperties(network));
        link.setUsePrivateDns(true);
        link.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(network, link);
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        // The same properties are delivered twice and only one warning is expected, so the warning
        // fires when private DNS turns on, not on every update.
        callback.onLinkPropertiesChanged(network, link);
        callback.onLinkPropertiesChanged(network, link);
        assertEquals(1, ShadowLog.getLogsForTag("madProxy/DNS").stream()
                .filter(item -> item.msg.startsWith("ПРЕДУПРЕЖДЕНИЕ Android Private DNS активен (dns.example)")).count());
    }
}
