// Stand-in for the Qt C++ side of madProxy, which binds MadProxyActivity's three native callbacks
// on a device. Under Robolectric this shadow takes them: it prints each call on one line and keeps
// the last values, as the Qt UI would show them. It extends ShadowActivity, as a shadow of an Activity must.
package ru.bridanex.madproxy.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import ru.bridanex.madproxy.MadProxyActivity;

@Implements(MadProxyActivity.class)
public class ShadowQtNative extends ShadowActivity {
    public static volatile Boolean vpnActive;
    public static volatile String vpnStatus;
    public static volatile Boolean vpnPermission;
    public static volatile int vpnPermissionResults;
    public static volatile String lastDiagnostic;

    @Implementation
    protected static void nativeVpnStateChanged(boolean active, String status) {
        System.out.println("[native] VPN " + (active ? "on" : "off") + ": " + status);
        vpnActive = active;
        vpnStatus = status;
    }

    @Implementation
    protected static void nativeVpnPermissionResult(boolean accepted) {
        System.out.println("[native] VPN permission: " + accepted);
        vpnPermissionResults++;
        vpnPermission = accepted;
    }

    @Implementation
    protected static void nativeDiagnosticLog(String source, String message) {
        System.out.println("[native] [" + source + "] " + message);
        lastDiagnostic = source + ": " + message;
    }
}
