/*
 * Tracks the device's physical (non-VPN) internet network and tells a libbox
 * InterfaceUpdateListener which interface name and index to use as its default. A
 * ConnectivityManager callback on a dedicated handler thread feeds update(), which filters out
 * non-physical networks, records the network, logs Private DNS state and notifies the listener.
 * All static state is guarded by LOCK, except defaultNetwork, which is volatile so it can be read
 * without locking. start() must run before callbacks arrive, and stop() undoes it so that start()
 * can run again.
 */
package ru.bridanex.madproxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.InetAddress;
import java.net.NetworkInterface;

final class MadProxyDefaultNetworkMonitor {
    private static final Object LOCK = new Object();

    private static Handler callbackHandler = null;
    private static HandlerThread callbackThread = null;
    private static ConnectivityManager connectivity = null;
    private static boolean started = false;
    private static InterfaceUpdateListener libboxListener = null;
    /**
     * Volatile so requireNetwork and the callbacks can read the latest value without taking LOCK.
     */
    private static volatile Network defaultNetwork = null;
    private static ConnectivityManager.NetworkCallback callback = null;
    /**
     * Starts empty, which never equals a produced summary, so the first Private DNS state is
     * always logged.
     */
    private static String lastPrivateDnsSummary = "";

    private MadProxyDefaultNetworkMonitor() {
    }

    static void start(Context context) {
        synchronized (LOCK) {
            // Repeated calls are ignored until stop() clears the flag.
            if (started) {
                return;
            }
            connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Callbacks run on this thread rather than the caller's, so the listener's retry
            // sleeps never block the main thread.
            callbackThread = new HandlerThread("madProxy-default-network");
            callbackThread.start();
            callbackHandler = new Handler(callbackThread.getLooper());

            NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();

            // Every change event funnels into update(), which drops networks that are not
            // physical, so VPN networks never become the default here.
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    update(network);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                    update(network);
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
                    update(network);
                }

                @Override
                public void onLost(Network network) {
                    // A lost network clears the state only if it is the one currently recorded;
                    // losing some other network changes nothing.
                    if (network.equals(defaultNetwork)) {
                        defaultNetwork = null;
                        notifyListener(null);
                    }
                }

                @Override
                public void onUnavailable() {
                    defaultNetwork = null;
                    notifyListener(null);
                }
            };

            try {
                // On Android S and later the best-matching callback follows the system's choice of
                // network; older versions fall back to requestNetwork with the same request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    connectivity.registerBestMatchingNetworkCallback(request, callback, callbackHandler);
                } else {
                    connectivity.requestNetwork(request, callback, callbackHandler);
                }
            } catch (RuntimeException error) {
                MadProxyActivity.reportLog("NET", "Не удалось запустить DefaultNetworkMonitor: " + error.getMessage());
            }

            // Set even if registration threw, so stop() still resets state and quits the thread;
            // its unregister failure is swallowed there.
            started = true;
            // Seeds the state right away instead of waiting for the first callback. update()
            // re-enters LOCK through notifyListener, which works because Java monitors are
            // reentrant.
            Network active = findPhysicalNetwork();
            if (active != null) {
                update(active);
            }
        }
    }

    /**
     * Проверяет, использует ли текущая физическая сеть указанный DNS-сервер.
     */
    static boolean currentPhysicalNetworkUsesDns(Context context, String dnsServer) {
        if (dnsServer == null || dnsServer.isEmpty()) {
            return false;
        }
        // If start() has not run, the ConnectivityManager is fetched here so the lookup still
        // works, and it stays cached afterwards.
        synchronized (LOCK) {
            if (connectivity == null && context != null) {
                connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            if (connectivity == null) {
                return false;
            }
            Network network = defaultNetwork;
            if (network == null) {
                network = findPhysicalNetwork();
            }
            if (network == null) {
                return false;
            }
            LinkProperties properties = connectivity.getLinkProperties(network);
            if (properties == null) {
                return false;
            }
            for (InetAddress address : properties.getDnsServers()) {
                if (address != null && dnsServer.equals(address.getHostAddress())) {
                    return true;
                }
            }
            return false;
        }
    }

    static void stop() {
        synchronized (LOCK) {
            // Not started means there is no callback or thread to release; only the listener and
            // network are cleared.
            if (!started) {
                libboxListener = null;
                defaultNetwork = null;
                return;
            }
            if (connectivity != null && callback != null) {
                try {
                    connectivity.unregisterNetworkCallback(callback);
                } catch (Exception ignored) {
                }
            }
            libboxListener = null;
            defaultNetwork = null;
            // Reset so that the next start() logs the Private DNS state again.
            lastPrivateDnsSummary = "";
            callback = null;
            connectivity = null;
            started = false;
            if (callbackThread != null) {
                // quitSafely lets messages that are already due finish before the looper stops.
                callbackThread.quitSafely();
                callbackThread = null;
                callbackHandler = null;
            }
            MadProxyActivity.reportLog("NET", "DefaultNetworkMonitor остановлен.");
        }
    }

    static Network requireNetwork() {
        // Fast path without the lock; the second read under LOCK avoids a redundant lookup if
        // another thread set the network in between.
        Network network = defaultNetwork;
        if (network != null) {
            return network;
        }
        Network active;
        synchronized (LOCK) {
            Network current = defaultNetwork;
            if (current != null) {
                return current;
            }
            active = findPhysicalNetwork();
        }
        // Outside LOCK, because notifying the listener may wait about a second for the interface.
        if (active != null) {
            update(active);
        }
        return active;
    }

    static void setListener(InterfaceUpdateListener listener) {
        synchronized (LOCK) {
            libboxListener = listener;
        }
        if (listener != null) {
            // Pushes the current state to a new listener at once; a null network makes it receive
            // the empty interface ("", -1).
            notifyListener(defaultNetwork);
        }
    }

    private static Network findPhysicalNetwork() {
        ConnectivityManager manager = connectivity;
        if (manager == null) {
            return null;
        }
        // While a VPN is up, the active network is usually the VPN itself, so it fails isPhysical
        // and the scan below picks the first physical network in getAllNetworks order.
        Network active = manager.getActiveNetwork();
        if (isPhysical(manager, active)) {
            return active;
        }
        for (Network network : manager.getAllNetworks()) {
            if (isPhysical(manager, network)) {
                return network;
            }
        }
        return null;
    }

    private static boolean isPhysical(ConnectivityManager manager, Network network) {
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        LinkProperties properties = manager.getLinkProperties(network);
        // A network counts as physical only if it has an interface name, internet capability and
        // NOT_VPN; missing capabilities or link properties exclude it.
        return capabilities != null
            && properties != null
            && properties.getInterfaceName() != null
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
    }

    private static void update(Network network) {
        ConnectivityManager manager = connectivity;
        if (manager == null || !isPhysical(manager, network)) {
            return;
        }
        defaultNetwork = network;
        LinkProperties properties = manager.getLinkProperties(network);
        // The properties are fetched again after the isPhysical check and may already be null if
        // the network has gone away, hence the fallback.
        String interfaceName = properties != null ? properties.getInterfaceName() : "?";
        MadProxyActivity.reportLog("NET", "DefaultNetworkMonitor: " + interfaceName + " (network=" + network + ")");
        reportPrivateDns(properties);
        notifyListener(network);
    }

    private static void reportPrivateDns(LinkProperties properties) {
        if (properties == null) {
            return;
        }
        boolean active = properties.isPrivateDnsActive();
        String serverName = properties.getPrivateDnsServerName();
        // For example, active with an empty server name gives "active:automatic"; a later callback
        // with the same state produces the same string and logs nothing.
        String summary = active
            ? "active:" + (serverName == null || serverName.isEmpty() ? "automatic" : serverName)
            : "inactive";
        if (summary.equals(lastPrivateDnsSummary)) {
            return;
        }
        lastPrivateDnsSummary = summary;
        if (active) {
            MadProxyActivity.reportLog(
                "DNS",
                "ПРЕДУПРЕЖДЕНИЕ Android Private DNS активен"
                    + (serverName == null || serverName.isEmpty()
                        ? " (автоматический режим)"
                        : " (" + serverName + ")")
                    + ". В selective FakeIP режиме это потенциальный обход внутреннего DNS. "
                    + "Если выбранные сайты не получают 198.18.x.x, временно отключите Private DNS для проверки."
            );
        } else {
            MadProxyActivity.reportLog(
                "DNS",
                "Android Private DNS не активен. Если выбранный сайт не получает FakeIP 198.18.x.x, "
                    + "проверьте Secure DNS/DoH в самом браузере."
            );
        }
    }

    private static void notifyListener(Network network) {
        InterfaceUpdateListener listener;
        ConnectivityManager manager;
        // Both fields are copied under the lock, and the listener is called outside it so a slow
        // listener does not hold LOCK.
        synchronized (LOCK) {
            listener = libboxListener;
            manager = connectivity;
        }
        if (listener == null) {
            return;
        }
        if (network == null || manager == null) {
            listener.updateDefaultInterface("", -1, false, false);
            return;
        }

        // Up to 10 attempts with 100 ms sleeps, about one second in total, wait for the link
        // properties and the java.net interface to appear after the network is announced.
        for (int attempt = 0; attempt < 10; ++attempt) {
            try {
                LinkProperties properties = manager.getLinkProperties(network);
                if (properties == null || properties.getInterfaceName() == null) {
                    Thread.sleep(100L);
                    continue;
                }
                NetworkInterface nativeInterface = NetworkInterface.getByName(properties.getInterfaceName());
                if (nativeInterface != null) {
                    NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                    // Treated as expensive when capabilities are unknown or the network lacks
                    // NOT_METERED, for example mobile data.
                    boolean expensive = capabilities == null
                        || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                    listener.updateDefaultInterface(
                        properties.getInterfaceName(),
                        nativeInterface.getIndex(),
                        expensive,
                        false
                    );
                    MadProxyActivity.reportLog(
                        "NET",
                        "libbox default interface: " + properties.getInterfaceName()
                            + " (index=" + nativeInterface.getIndex() + ")"
                    );
                    return;
                }
                // The interface name is known but java.net cannot see the interface yet, so the
                // loop retries.
                Thread.sleep(100L);
            } catch (Exception ignored) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and returns without sending the empty fallback,
                    // so the listener keeps its previous interface.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        // After all attempts fail, the listener is cleared with the same empty values used for no
        // network.
        listener.updateDefaultInterface("", -1, false, false);
        MadProxyActivity.reportLog("NET", "DefaultNetworkMonitor не смог определить interface index.");
    }
}
