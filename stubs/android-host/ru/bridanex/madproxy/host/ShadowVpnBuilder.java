// Stand-in for the device's VPN behind VpnService.Builder. Robolectric has none: the String
// overloads need Android's InetAddress.parseNumericAddress, establish() a system VPN service and
// verifyApp the system package service. Here the String overloads parse with the JVM and hand on to
// the real Builder's InetAddress overloads, so the real Builder keeps the configuration; verifyApp
// asks the app's PackageManager, which throws NameNotFoundException for a package that is not
// installed; establish() returns a descriptor on a temporary file that stands for the TUN device.
package ru.bridanex.madproxy.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The Builder whose establish() ran last. */
    public static volatile VpnService.Builder established;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        // Android's parseNumericAddress rejects a host name with IllegalArgumentException, but
        // getByName here looks the name up and throws UnknownHostException when that fails.
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // A descriptor comes back even if the app was never prepared, where Android's establish()
        // returns null.
        File tun = File.createTempFile("madproxy-tun", null);
        tun.deleteOnExit();
        established = builder;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
