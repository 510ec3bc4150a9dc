/*
 * Sets up a simulated Android device for the tests and the launcher. The constructor clears the
 * static ShadowQtNative fields the app writes into. It also grants VPN consent, marks the app
 * debuggable and gives the active network ethernet, internet, non-VPN and unrestricted
 * capabilities on interface lo with one DNS server. When the app asks to start its VPN service,
 * deliverServiceIntents feeds the queued start intents into one ServiceController and numbers them
 * like Android start ids. destroyIfStopped and destroyService end that service and stop the
 * default network monitor.
 */
package ru.bridanex.madproxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

import ru.bridanex.madproxy.host.ShadowQtNative;

/** Plays Android and the user for the tests and the launcher, through Robolectric's own API. */
final class AndroidHost {
    /**
     * The single DNS server placed in the link properties; tests compare
     * MadProxyActivity.physicalNetworkUsesDns answers against it.
     */
    static final String DNS = "10.53.0.2";

    private ServiceController<MadProxyVpnService> service;
    /**
     * Last start id passed to startCommand, counted from 1 for each created service;
     * destroyIfStopped compares the stopSelf id against it.
     */
    private int startId;

    /** A debuggable build with VPN consent given, on a physical network on interface lo. */
    AndroidHost() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // A null prepare result makes VpnService.prepare return no consent intent, which the app
        // reads as permission already granted.
        ShadowVpnService.setPrepareResult(null);
        // These shadow fields are static and survive from one test to the next, so each new host
        // clears them.
        ShadowQtNative.vpnActive = null;
        ShadowQtNative.vpnStatus = null;
        ShadowQtNative.vpnPermission = null;
        ShadowQtNative.vpnPermissionResults = 0;
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadowCapabilities = shadowOf(capabilities);
        shadowCapabilities.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowCapabilities.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        // The capabilities and link properties are attached to whichever network Robolectric
        // reports as active, so the app's active-network lookups find them.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.setDnsServers(Collections.singletonList(InetAddress.getByName(DNS)));
        shadowOf(connectivity).setLinkProperties(network, link);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts MadProxyVpnService with each intent that the app sent to it, as Android would. */
    MadProxyVpnService deliverServiceIntents() {
        Application application = RuntimeEnvironment.getApplication();
        for (Intent intent = shadowOf(application).getNextStartedService(); intent != null;
                intent = shadowOf(application).getNextStartedService()) {
            // Only the first intent creates the service; later intents go to the same instance, as
            // with a running service, and startId restarts at 0 for a new one.
            if (service == null) {
                service = Robolectric.buildService(MadProxyVpnService.class, intent).create();
                startId = 0;
            }
            // Pre-increment gives the first command id 1, the second id 2, and so on.
            service.withIntent(intent).startCommand(0, ++startId);
        }
        return service == null ? null : service.get();
    }

    /** Destroys the service if it stopped itself as Android counts it: with no start id or the last one. */
    boolean destroyIfStopped() {
        ShadowService shadow = shadowOf(service.get());
        // Example: after starts 1 and 2, a stop id of 1 differs from startId 2, so the service is
        // kept; a stop id of 0 (no id) or 2 destroys it.
        if (!shadow.isStoppedBySelf() || (shadow.getStopSelfId() > 0 && shadow.getStopSelfId() != startId)) {
            return false;
        }
        destroyService();
        return true;
    }

    /** Destroys the service, as Android does once it has stopped itself. */
    void destroyService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
        // The monitor is stopped even when no service exists.
        MadProxyDefaultNetworkMonitor.stop();
    }

    /**
     * Polls every 50 ms up to 300 times, about 15 seconds, then returns the condition's last value
     * so the caller decides whether that counts as a failure.
     */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
