/*
 * Runs the whole VPN start and stop in one test and prints the tunnel's addresses and routes to
 * standard output for a person to read. It waits on ShadowQtNative.vpnActive, which the app sets
 * through its native callback. If the VPN is not up within the await limit, it fails with the last
 * status text.
 */
package ru.bridanex.madproxy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ru.bridanex.madproxy.host.ShadowQtNative;
import ru.bridanex.madproxy.host.ShadowVpnBuilder;

/**
 * Starts madProxy under Robolectric (the README's start; not part of the default test run): a
 * debuggable build with VPN consent on a physical network launches MadProxyActivity with the CI
 * smoke extra, the selective FakeIP VPN connects, then stopVpn disconnects it. The native lines
 * are what the Qt side receives.
 */
@RunWith(RobolectricTestRunner.class)
public class MadProxyLauncher {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent launch = new Intent(AndroidHost.context(), MadProxyActivity.class).putExtra("madproxy_ci_vpn_smoke", true);
        Robolectric.buildActivity(MadProxyActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The activity only queues the service start; this call delivers it and creates
        // MadProxyVpnService.
        host.deliverServiceIntents();
        if (!AndroidHost.await(() -> Boolean.TRUE.equals(ShadowQtNative.vpnActive))) {
            throw new AssertionError("VPN did not connect: " + ShadowQtNative.vpnStatus);
        }
        // ShadowVpnBuilder.established holds the builder behind the established TUN; mAddresses is
        // a private field of that builder, read by reflection.
        System.out.println("TUN addresses " + ReflectionHelpers.getField(ShadowVpnBuilder.established, "mAddresses")
                + ", routes " + ShadowVpnBuilder.established.routes());
        MadProxyActivity.stopVpn();
        // stopVpn queues a stop intent to the same running service, so the instance returned here
        // is the one started above.
        MadProxyVpnService service = host.deliverServiceIntents();
        // The await result is not checked; the service is destroyed either way, which also stops
        // the network monitor.
        AndroidHost.await(() -> shadowOf(service).isStoppedBySelf());
        host.destroyService();
    }
}
