/*
 * Connects the libbox core to Android. The VPN service given to the constructor supplies socket
 * protection, package lookup and the TUN descriptor. The ConnectivityManager taken from that
 * service supplies connection owners and the per-network link data that getInterfaces turns into
 * libbox interface records. Name lookups are resolved on the Network returned by
 * MadProxyDefaultNetworkMonitor instead of through raw DNS packets, and default-interface
 * monitoring is handed to that same monitor by setting or clearing its listener. Shell, bridge,
 * SFTP and SSH entry points throw UnsupportedOperationException. Two small iterators wrap Java
 * lists and arrays so that results can be handed back through libbox's iterator interfaces.
 */
package ru.bridanex.madproxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.system.OsConstants;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MadProxyPlatformInterface implements PlatformInterface {

    private final MadProxyVpnService service;
    private final ConnectivityManager connectivity;
    /**
     * Set after the first successful lookup so the resolver success message is reported once per
     * instance; volatile makes the write visible to lookups running on other threads.
     */
    private volatile boolean dnsSuccessLogged = false;

    MadProxyPlatformInterface(MadProxyVpnService service) {
        this.service = service;
        this.connectivity = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Because raw() returns false, libbox asks for lookups by domain name through lookup() and not
     * for wire-format messages through exchange(), so exchange only throws.
     */
    private final LocalDNSTransport localDNSTransport = new LocalDNSTransport() {
        @Override
        public boolean raw() {
            return false;
        }

        @Override
        public void exchange(ExchangeContext ctx, byte[] message) {
            throw new UnsupportedOperationException("raw Android DNS is disabled");
        }

        @Override
        public void lookup(ExchangeContext ctx, String network, String domain) throws Exception {
            // With no network available the lookup throws instead of answering with an rcode, so
            // the caller sees a failed transport rather than NXDOMAIN.
            Network physical = MadProxyDefaultNetworkMonitor.requireNetwork();
            if (physical == null) {
                throw new IllegalStateException("physical Android network is not available");
            }
            try {
                InetAddress[] addresses = physical.getAllByName(domain);
                StringBuilder out = new StringBuilder();
                for (InetAddress address : addresses) {
                    if (address == null || address.getHostAddress() == null) {
                        continue;
                    }
                    boolean wantV4 = network != null && network.endsWith("4");
                    boolean wantV6 = network != null && network.endsWith("6");
                    boolean isV4 = address instanceof Inet4Address;
                    boolean isV6 = address instanceof Inet6Address;
                    if ((!wantV4 || isV4) && (!wantV6 || isV6)) {
                        if (out.length() > 0) {
                            out.append('\n');
                        }
                        out.append(address.getHostAddress());
                    }
                }
                // An empty result after filtering is also reported as NXDOMAIN, for example an
                // IPv6-only name looked up with a network ending in "4".
                if (out.length() == 0) {
                    // DNS rcode 3 (NXDOMAIN)
                    ctx.errorCode(3);
                    return;
                }
                ctx.success(out.toString());
                if (!dnsSuccessLogged) {
                    dnsSuccessLogged = true;
                    MadProxyActivity.reportLog("DNS", "Android local resolver работает через физическую Network.");
                }
            } catch (UnknownHostException ignored) {
                // Only UnknownHostException becomes NXDOMAIN; any other exception from
                // getAllByName propagates out of lookup.
                ctx.errorCode(3);
            }
        }
    };

    @Override
    public LocalDNSTransport localDNSTransport() {
        return localDNSTransport;
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    /**
     * VpnService.protect keeps this socket out of the VPN, so libbox's own outbound traffic does
     * not loop back into the tunnel; a failed protect throws so that libbox does not use the
     * socket.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) {
        if (!service.protect(fd)) {
            throw new IllegalStateException("android: protect(fd) failed");
        }
    }

    @Override
    public boolean usePlatformShell() {
        return false;
    }

    @Override
    public ShellSession openShellSession(PlatformUser user, String workDir, StringIterator command, String term, int width, int height) {
        throw new UnsupportedOperationException("platform shell disabled");
    }

    @Override
    public void checkPlatformShell() {
        throw new UnsupportedOperationException("platform shell disabled");
    }

    @Override
    public PlatformUser lookupUser(String username) {
        throw new UnsupportedOperationException("platform shell disabled");
    }

    @Override
    public boolean usePlatformBridge() {
        return false;
    }

    @Override
    public BridgeSession createBridge(BridgeOptions options) {
        throw new UnsupportedOperationException("bridge disabled");
    }

    @Override
    public String lookupSFTPServer() {
        throw new UnsupportedOperationException("SFTP disabled");
    }

    @Override
    public String readSystemSSHHostKey() {
        throw new UnsupportedOperationException("SSH disabled");
    }

    @Override
    public boolean useProcFS() {
        // getConnectionOwnerUid exists only from Android 10 (Q), so on older releases libbox is
        // told to read procfs itself, and findConnectionOwner returns the not-found owner.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public ConnectionOwner findConnectionOwner(
            int ipProtocol,
            String sourceAddress,
            int sourcePort,
            String destinationAddress,
            int destinationPort
    ) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return notFoundOwner();
        }
        // Addresses are given as strings and port numbers; a negative uid is treated the same as
        // no owner.
        int uid = connectivity.getConnectionOwnerUid(
                ipProtocol,
                new InetSocketAddress(sourceAddress, sourcePort),
                new InetSocketAddress(destinationAddress, destinationPort)
        );
        if (uid < 0) {
            return notFoundOwner();
        }
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(uid);
        String[] packages = service.getPackageManager().getPackagesForUid(uid);
        // A uid shared by several packages gives every package name to the iterator, but only the
        // first one becomes the user name; an unknown uid gives an empty name and an empty list.
        owner.setUserName(packages != null && packages.length > 0 ? packages[0] : "");
        owner.setAndroidPackageNames(new MadProxyStringIterator(packages));
        return owner;
    }

    /**
     * Returns an owner with uid -1, an empty name and an empty package list instead of null, so
     * callers always receive an object.
     */
    private static ConnectionOwner notFoundOwner() {
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(-1);
        owner.setUserName("");
        owner.setAndroidPackageNames(new MadProxyStringIterator(new String[0]));
        return owner;
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The monitor holds one listener, set here; closeDefaultInterfaceMonitor and shutdown both
        // clear it with null, whichever listener was passed.
        MadProxyDefaultNetworkMonitor.setListener(listener);
    }

    void shutdown() {
        MadProxyDefaultNetworkMonitor.setListener(null);
        MadProxyActivity.reportLog("NET", "PlatformInterface отключён от DefaultNetworkMonitor.");
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        MadProxyDefaultNetworkMonitor.setListener(null);
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        List<io.nekohasekai.libbox.NetworkInterface> interfaces = new ArrayList<>();
        try {
            // Java NetworkInterface provides index, MTU, addresses and flags, while the Android
            // Network provides DNS servers, routes and transport. The two are joined by interface
            // name, and a Network missing link properties, capabilities, a name or a matching Java
            // interface is skipped.
            List<NetworkInterface> javaInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (Network network : connectivity.getAllNetworks()) {
                LinkProperties link = connectivity.getLinkProperties(network);
                NetworkCapabilities caps = connectivity.getNetworkCapabilities(network);
                if (link == null || caps == null || link.getInterfaceName() == null) {
                    continue;
                }

                NetworkInterface javaInterface = null;
                for (NetworkInterface candidate : javaInterfaces) {
                    if (link.getInterfaceName().equals(candidate.getName())) {
                        javaInterface = candidate;
                        break;
                    }
                }
                if (javaInterface == null) {
                    continue;
                }

                io.nekohasekai.libbox.NetworkInterface nativeInterface = new io.nekohasekai.libbox.NetworkInterface();
                nativeInterface.setName(link.getInterfaceName());
                nativeInterface.setIndex(javaInterface.getIndex());
                try {
                    // getMTU can throw SocketException; in that case 1500 is used instead.
                    nativeInterface.setMTU(javaInterface.getMTU());
                } catch (Exception ignored) {
                    nativeInterface.setMTU(1500);
                }

                List<String> addresses = new ArrayList<>();
                for (InterfaceAddress address : javaInterface.getInterfaceAddresses()) {
                    if (address.getAddress() == null) {
                        continue;
                    }
                    String host = address.getAddress().getHostAddress();
                    if (host == null || host.isEmpty()) {
                        continue;
                    }
                    // Strips the IPv6 scope suffix before the prefix is appended, so
                    // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                    int percent = host.indexOf('%');
                    if (percent >= 0) {
                        host = host.substring(0, percent);
                    }
                    addresses.add(host + "/" + address.getNetworkPrefixLength());
                }
                nativeInterface.setAddresses(new MadProxyStringIterator(addresses));

                List<String> dnsServers = new ArrayList<>();
                link.getDnsServers().forEach(address -> {
                    String host = address.getHostAddress();
                    if (host != null) {
                        dnsServers.add(host);
                    }
                });
                nativeInterface.setDNSServer(new MadProxyStringIterator(dnsServers));

                List<String> gateways = new ArrayList<>();
                link.getRoutes().forEach(route -> {
                    if (route.isDefaultRoute() && route.getGateway() != null && !route.getGateway().isAnyLocalAddress()) {
                        String gateway = route.getGateway().getHostAddress();
                        if (gateway != null) {
                            gateways.add(gateway);
                        }
                    }
                });
                nativeInterface.setGateway(new MadProxyStringIterator(gateways));

                // libbox interface types: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // Wi-Fi is tested first, so a network reporting several transports gets the
                    // type of the earliest match in this chain.
                    nativeInterface.setType(0);
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    nativeInterface.setType(1);
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    nativeInterface.setType(2);
                } else {
                    nativeInterface.setType(3);
                }

                // UP and RUNNING are set from the INTERNET capability and not from the link state.
                // The other flags come from the Java interface, and an exception there stops the
                // remaining checks while keeping the flags already set.
                int flags = 0;
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags |= OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
                }
                try {
                    if (javaInterface.isLoopback()) {
                        flags |= OsConstants.IFF_LOOPBACK;
                    }
                    if (javaInterface.isPointToPoint()) {
                        flags |= OsConstants.IFF_POINTOPOINT;
                    }
                    if (javaInterface.supportsMulticast()) {
                        flags |= OsConstants.IFF_MULTICAST;
                    }
                } catch (Exception ignored) {
                }
                nativeInterface.setFlags(flags);
                // Metered is the inverse of NOT_METERED, so a network lacking that capability
                // counts as metered.
                nativeInterface.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
                interfaces.add(nativeInterface);
            }
        } catch (Exception e) {
            // An exception ends the enumeration early but keeps the interfaces already built; the
            // count is logged either way and an iterator is returned, never null.
            MadProxyActivity.reportLog("NET", "Не удалось перечислить Android Networks: " + e.getMessage());
        }
        MadProxyActivity.reportLog("NET", "libbox видит Android Networks: " + interfaces.size());
        return new MadProxyNetworkInterfaceIterator(interfaces);
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    @Override
    public void sendNotification(Notification notification) {
    }

    @Override
    public void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public void registerMyInterface(String interfaceName) {
    }

    @Override
    public void closeNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public String tailscaleHostname() {
        // Reported as the device manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public void cancelNotification(String identifier, int typeID) {
    }

    @Override
    public int openTun(TunOptions options) throws Exception {
        // The descriptor comes from the VPN service, which handles the TunOptions.
        return service.openTun(options);
    }

    /**
     * Each instance copies its input into a private list, so later changes to the caller's list or
     * array do not affect iteration; past the end, next returns an empty string rather than
     * throwing.
     */
    static final class MadProxyStringIterator implements StringIterator {
        private final List<String> values;
        private int position = 0;

        /**
         * A null list gives an empty iterator.
         */
        MadProxyStringIterator(List<String> values) {
            this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        }

        MadProxyStringIterator(String[] values) {
            this.values = new ArrayList<>();
            if (values != null) {
                Collections.addAll(this.values, values);
            }
        }

        @Override
        public int len() {
            // Counts the values still left, not the total: after one next() on three values, len
            // returns 2.
            return values.size() - position;
        }

        @Override
        public boolean hasNext() {
            return position < values.size();
        }

        @Override
        public String next() {
            if (!hasNext()) {
                return "";
            }
            return values.get(position++);
        }
    }

    /**
     * Wraps the given list without copying it, and next returns null once the list is used up.
     */
    private static final class MadProxyNetworkInterfaceIterator implements NetworkInterfaceIterator {
        private final List<io.nekohasekai.libbox.NetworkInterface> values;
        private int position = 0;

        MadProxyNetworkInterfaceIterator(List<io.nekohasekai.libbox.NetworkInterface> values) {
            this.values = values;
        }

        @Override
        public boolean hasNext() {
            return position < values.size();
        }

        @Override
        public io.nekohasekai.libbox.NetworkInterface next() {
            if (!hasNext()) {
                return null;
            }
            return values.get(position++);
        }
    }
}
