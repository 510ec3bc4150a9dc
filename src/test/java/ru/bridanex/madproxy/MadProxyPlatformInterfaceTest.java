/*
 * Tests MadProxyPlatformInterface, the bridge libbox calls for platform services, built on a
 * created MadProxyVpnService. It covers DNS lookups on the physical network, protecting sockets,
 * finding the app that owns a connection, and listing network interfaces. Each test gets a fresh
 * AndroidHost, service and platform; tearDown stops the default network monitor and destroys the
 * service. The lookup test starts the monitor itself, because lookups depend on the network it
 * tracks and throw once it stops.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.StringIterator;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MadProxyPlatformInterfaceTest {
    private ServiceController<MadProxyVpnService> service;
    private MadProxyPlatformInterface platform;

    @Before
    public void setUp() throws Exception {
        new AndroidHost();
        service = Robolectric.buildService(MadProxyVpnService.class).create();
        platform = new MadProxyPlatformInterface(service.get());
    }

    @After
    public void tearDown() {
        MadProxyDefaultNetworkMonitor.stop();
        service.destroy();
    }

    /** What libbox's pending query receives: the addresses, or "rcode N". */
    private String lookup(String network, String domain) throws Exception {
        List<String> answer = new ArrayList<>();
        platform.localDNSTransport().lookup(new ExchangeContext() {
            @Override
            public void success(String addresses) {
                answer.add(addresses);
            }

            @Override
            public void errorCode(int code) {
                answer.add("rcode " + code);
            }
        }, network, domain);
        return String.join("|", answer);
    }

    @Test
    public void localDnsResolvesOnThePhysicalNetworkWithTheFamilyFilter() throws Exception {
        MadProxyDefaultNetworkMonitor.start(service.get());
        // The family filter keeps only IPv4 results for ip4 and only IPv6 for ip6, so ::1 under
        // ip4 leaves nothing and comes back as rcode 3, the DNS NXDOMAIN code.
        assertEquals("127.0.0.1", lookup("ip4", "localhost"));
        assertEquals("rcode 3", lookup("ip4", "::1"));
        assertEquals("0:0:0:0:0:0:0:1", lookup("ip6", "::1"));
        // A name under the reserved .invalid domain never resolves, so plain ip also ends in rcode
        // 3.
        assertEquals("rcode 3", lookup("ip", "madproxy.invalid"));
        MadProxyDefaultNetworkMonitor.stop();
        // With the monitor stopped there is no physical network to resolve on, so lookup throws
        // instead of answering.
        assertThrows(IllegalStateException.class, () -> lookup("ip4", "localhost"));
    }

    @Test
    public void protectPassesAnOpenDescriptorAndThrowsForAClosedOne() throws Exception {
        ParcelFileDescriptor open = ParcelFileDescriptor.open(File.createTempFile("madproxy", null), ParcelFileDescriptor.MODE_READ_ONLY);
        int fd = open.getFd();
        // An open descriptor passes protect; once it is closed, protect fails and the method
        // throws with the message checked below.
        platform.autoDetectInterfaceControl(fd);
        open.close();
        IllegalStateException error = assertThrows(IllegalStateException.class, () -> platform.autoDetectInterfaceControl(fd));
        assertEquals("android: protect(fd) failed", error.getMessage());
    }

    @Test
    public void connectionOwnerIsTheUidOfTheSocketOrUnknown() throws Exception {
        // The uid of this JVM process, read from /proc/self, is the uid the kernel reports for the
        // loopback sockets it opens; the package manager is told that two packages share it.
        int uid = (int) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        shadowOf(AndroidHost.context().getPackageManager()).setPackagesForUid(uid, "ru.bridanex.madproxy", "shared.app");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            // 6 and 17 are the IP protocol numbers for TCP and UDP; the owner's name is the first
            // package registered for the uid.
            ConnectionOwner owner = platform.findConnectionOwner(6, "127.0.0.1", client.getLocalPort(), "127.0.0.1", server.getLocalPort());
            assertEquals(uid, owner.getUserId());
            assertEquals("ru.bridanex.madproxy", owner.getUserName());
            assertEquals(2, owner.getAndroidPackageNames().len());
        }
        // Binding and then closing a UDP socket yields a port that no socket holds, so the lookup
        // finds no owner and returns uid -1, an empty name and no packages.
        int unused;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            unused = socket.getLocalPort();
        }
        ConnectionOwner unknown = platform.findConnectionOwner(17, "127.0.0.1", unused, "127.0.0.1", 53);
        assertEquals(-1, unknown.getUserId());
        assertEquals("", unknown.getUserName());
        assertEquals(0, unknown.getAndroidPackageNames().len());
    }

    @Test
    public void interfacesDescribeEachNetworkWithAJavaInterface() throws Exception {
        // Only lo is expected, because AndroidHost placed the active network on lo.
        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        NetworkInterface lo = interfaces.next();
        assertEquals("lo", lo.getName());
        assertEquals(java.net.NetworkInterface.getByName("lo").getIndex(), lo.getIndex());
        assertEquals(java.net.NetworkInterface.getByName("lo").getMTU(), lo.getMTU());
        List<String> addresses = new ArrayList<>();
        for (StringIterator iterator = lo.getAddresses(); iterator.hasNext(); ) {
            addresses.add(iterator.next());
        }
        assertTrue(addresses.contains("127.0.0.1/8"));
        assertEquals(2, lo.getType());
        // IFF_MULTICAST is masked out so the check holds whether or not the host marks lo as
        // multicast; the remaining flags must be exactly up, running and loopback.
        assertEquals(OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK, lo.getFlags() & ~OsConstants.IFF_MULTICAST);
        assertFalse(interfaces.hasNext());
    }
}
