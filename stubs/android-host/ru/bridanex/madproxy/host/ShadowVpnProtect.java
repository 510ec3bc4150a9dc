// Stand-in for the device's socket protect: VpnService.protect(int) calls the native
// NetworkUtilsInternal.protectFromVpn(int), which Robolectric leaves answering false. Here it
// answers whether fd is an open descriptor of this process (this machine's /proc/self/fd).
package ru.bridanex.madproxy.host;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.android.internal.net.NetworkUtilsInternal", isInAndroidSdk = false)
public class ShadowVpnProtect {
    @Implementation
    protected static boolean protectFromVpn(int fd) {
        // Nothing is rerouted here, and any open descriptor answers true, not only a socket.
        return fd >= 0 && new File("/proc/self/fd/" + fd).exists();
    }
}
