// Stand-in for the device's connection table behind ConnectivityManager.getConnectionOwnerUid,
// a system service that Robolectric does not back. Here it reads this machine's /proc/net tables
// (tcp and tcp6 for protocol 6, udp and udp6 for 17) and answers the uid of the first entry whose
// local address and port match and whose remote matches or is unset (port 0); -1 when none.
// All else stays Robolectric's ShadowConnectivityManager.
package ru.bridanex.madproxy.host;

import android.net.ConnectivityManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowConnectionTable extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) throws IOException {
        String table = protocol == 6 ? "tcp" : protocol == 17 ? "udp" : null;
        // Another protocol gives -1 here, whereas Android throws IllegalArgumentException. Android
        // also throws SecurityException unless the caller is the active VpnService, and this
        // shadow never checks that.
        if (table == null) {
            return -1;
        }
        for (String file : new String[] {table, table + "6"}) {
            Path path = Paths.get("/proc/net", file);
            if (!Files.exists(path)) {
                continue; // a machine without IPv6 has no tcp6 or udp6
            }
            List<String> lines = Files.readAllLines(path);
            for (String line : lines.subList(1, lines.size())) {
                // sl local_address rem_address st tx:rx tr:when retrnsmt uid ...
                String[] columns = line.trim().split("\\s+");
                InetSocketAddress entryRemote = address(columns[2]);
                if (address(columns[1]).equals(local)
                        && (entryRemote.getPort() == 0 || entryRemote.equals(remote))) {
                    return Integer.parseInt(columns[7]);
                }
            }
        }
        return -1;
    }

    /**
     * "0100007F:1F90": the address in 32-bit words of host byte order, then the port. An
     * IPv4-mapped IPv6 address becomes the IPv4 address.
     */
    private static InetSocketAddress address(String column) throws IOException {
        String[] parts = column.split(":");
        ByteBuffer bytes = ByteBuffer.allocate(parts[0].length() / 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < parts[0].length(); i += 8) {
            bytes.putInt((int) Long.parseLong(parts[0].substring(i, i + 8), 16));
        }
        return new InetSocketAddress(InetAddress.getByAddress(bytes.array()), Integer.parseInt(parts[1], 16));
    }
}
