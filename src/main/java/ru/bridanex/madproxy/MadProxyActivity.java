/*
 * Hosts the Qt activity and bridges native code to Android's VPN support. Static entry points find
 * the live activity through a weak reference set in onCreate. They use it to check or request VPN
 * consent, to start or stop the VPN service by intent, and to probe the physical network's DNS.
 * Results go back to native code through the native callbacks. VPN consent completes either in
 * onActivityResult or in a delayed re-check from onResume, and both paths end in
 * completeVpnPermissionRequest. The static fields are shared across activity instances and
 * threads.
 */
package ru.bridanex.madproxy;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.qtproject.qt.android.bindings.QtActivity;

public class MadProxyActivity extends QtActivity {
    /**
     * onActivityResult matches this code to recognize the VPN consent result and passes every
     * other code to the superclass.
     */
    private static final int REQUEST_VPN = 4311;

    /**
     * Volatile weak reference to the most recently created activity. Each static entry point reads
     * it and treats an empty reference as failure, while a destroyed activity stays collectable.
     */
    private static volatile WeakReference<MadProxyActivity> sActivity = new WeakReference<>(null);
    /**
     * Bound to the main looper, so delayed work runs on the UI thread no matter which activity
     * instance exists.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Set when the consent dialog is launched and cleared by completeVpnPermissionRequest or by a
     * launch failure. The onResume fallback only acts while it is set.
     */
    private static volatile boolean sVpnPermissionRequestPending = false;
    /**
     * Holds the last result per DNS server and is shared across threads, so only changes in the
     * result are logged.
     */
    private static final Map<String, Boolean> sPhysicalDnsLogCache = new ConcurrentHashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Publishes this instance to the static entry points. A later onCreate replaces it, and
        // onDestroy relies on that when it compares before clearing.
        sActivity = new WeakReference<>(this);
        MadProxyDebugServer.start(getApplicationContext());
        reportLog("ACTIVITY", "onCreate; model=" + Build.MODEL
                + "; sdk=" + Build.VERSION.SDK_INT
                + "; lanDebug=" + MadProxyDebugServer.localAddresses() + ":" + MadProxyDebugServer.LOG_PORT);
        maybeRunCiVpnSmoke(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls see the new extras, then
        // checks it for the CI hook as onCreate does.
        setIntent(intent);
        maybeRunCiVpnSmoke(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        reportLog("ACTIVITY", "onResume");
        if (sVpnPermissionRequestPending) {
            // The VPN consent dialog may close without delivering
            // onActivityResult(). Re-check once the Activity has focus again
            // so the pending permission request is always completed.
            MAIN_HANDLER.postDelayed(() -> {
                final MadProxyActivity activity = sActivity.get();
                if (!sVpnPermissionRequestPending || activity == null || !activity.hasWindowFocus()) {
                    return;
                }
                boolean granted = false;
                try {
                    // prepare returning null means consent is already held. A thrown exception
                    // leaves granted false, so native code still receives an answer.
                    granted = VpnService.prepare(activity) == null;
                } catch (Throwable exception) {
                    Log.e("madProxy/ANDROID", "VPN permission resume check failed", exception);
                }
                reportLog("ANDROID", "VPN permission dialog returned without a result callback; resume check: granted=" + granted);
                completeVpnPermissionRequest(granted);
            }, 750);
        }
    }

    @Override
    protected void onPause() {
        reportLog("ACTIVITY", "onPause");
        super.onPause();
    }

    @Override
    protected void onStop() {
        reportLog("ACTIVITY", "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        reportLog("ACTIVITY", "onDestroy; finishing=" + isFinishing());
        // Do not clear a newer activity's weak reference.
        if (sActivity.get() == this) {
            sActivity = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        reportLog("ACTIVITY", "onWindowFocusChanged=" + hasFocus);
    }

    // Debug-only CI hook: when the launch intent asks for it, starts a local
    // selective FakeIP VPN, provided the VPN permission is already granted.
    private void maybeRunCiVpnSmoke(final Intent intent) {
        // Returns unless the boolean extra is present and true. A missing extra counts as false.
        if (intent == null || !intent.getBooleanExtra("madproxy_ci_vpn_smoke", false)) {
            return;
        }
        // The debuggable flag is checked at runtime, so a release build ignores the extra even
        // when the intent carries it.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            reportLog("CI-SMOKE", "Refusing CI VPN smoke in non-debuggable build.");
            return;
        }
        // Runs one second later on the main thread. Any failure is logged and swallowed instead of
        // propagating out of the posted task.
        MAIN_HANDLER.postDelayed(() -> {
            try {
                // A non-null intent means consent is missing. This path never shows the dialog, so
                // consent must already exist before the hook is triggered.
                if (VpnService.prepare(this) != null) {
                    reportLog("CI-SMOKE", "VPN permission is missing; CI must authorize ACTIVATE_VPN first.");
                    return;
                }
                reportLog("CI-SMOKE", "Starting local selective FakeIP VPN smoke.");
                startVpn(ciSelectiveTunConfig());
            } catch (Throwable exception) {
                Log.e("madProxy/CI-SMOKE", "Cannot start CI VPN smoke", exception);
                reportLog("CI-SMOKE", "Cannot start CI VPN smoke: " + exception.getClass().getName()
                        + ": " + exception.getMessage());
            }
        }, 1000);
    }

    private static String ciSelectiveTunConfig() {
        return "{"
                + "\"log\":{\"level\":\"debug\",\"timestamp\":true},"
                + "\"dns\":{"
                    + "\"servers\":["
                        + "{\"type\":\"fakeip\",\"tag\":\"fakeip-dns\",\"inet4_range\":\"198.18.0.0/16\"},"
                        + "{\"type\":\"local\",\"tag\":\"local-dns\"}"
                    + "],"
                    + "\"rules\":[{\"domain_suffix\":[\"example.com\"],\"action\":\"route\",\"server\":\"fakeip-dns\"}],"
                    + "\"final\":\"local-dns\","
                    + "\"strategy\":\"prefer_ipv4\","
                    + "\"reverse_mapping\":true"
                + "},"
                + "\"inbounds\":[{"
                    + "\"type\":\"tun\",\"tag\":\"tun-in\",\"interface_name\":\"madproxy-ci\","
                    + "\"address\":[\"172.29.0.1/30\"],\"dns_mode\":\"hijack\",\"auto_route\":true,\"strict_route\":true,"
                    + "\"route_address\":[\"172.29.0.0/30\",\"198.18.0.0/16\"]"
                + "}],"
                + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}],"
                + "\"route\":{"
                    + "\"rules\":[{\"ip_cidr\":[\"198.18.0.0/16\"],\"action\":\"resolve\",\"server\":\"local-dns\"},{\"action\":\"sniff\"},{\"protocol\":\"dns\",\"action\":\"hijack-dns\"}],"
                    + "\"default_domain_resolver\":\"local-dns\","
                    + "\"auto_detect_interface\":true,"
                    + "\"final\":\"direct\""
                + "}}";
    }

    // Asks the default network monitor whether the physical network uses the
    // given DNS server.
    public static boolean physicalNetworkUsesDns(final String expectedDnsServer) {
        try {
            final MadProxyActivity activity = sActivity.get();
            if (activity == null) return false;
            // The activity is used only to reach the application context. When no activity exists,
            // the method returns false before this call and logs nothing.
            final boolean usesDns = MadProxyDefaultNetworkMonitor.currentPhysicalNetworkUsesDns(
                activity.getApplicationContext(),
                expectedDnsServer
            );
            // Log only when the result for a server changes.
            final Boolean previous = sPhysicalDnsLogCache.put(expectedDnsServer, usesDns);
            // previous is null on the first check for a server, so the first result is always
            // logged. put returns the old value, so comparing and updating take a single map call.
            if (previous == null || previous != usesDns) {
                reportLog("NET", "Managed Gateway DNS " + expectedDnsServer + ": " + usesDns);
            }
            return usesDns;
        } catch (Throwable exception) {
            reportLog("NET", "Managed Gateway DNS check failed: " + exception.getClass().getName()
                + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Only checks consent and never shows a dialog. A missing activity and a thrown exception both
     * read as not granted.
     */
    public static boolean hasVpnPermission() {
        final MadProxyActivity activity = sActivity.get();
        if (activity == null) {
            reportLog("ANDROID", "VPN permission check failed: Activity is unavailable.");
            return false;
        }
        try {
            final boolean granted = VpnService.prepare(activity) == null;
            reportLog("ANDROID", "VPN permission check: granted=" + granted);
            return granted;
        } catch (Throwable exception) {
            reportLog("ANDROID", "VPN permission check crashed: " + exception.getClass().getName()
                    + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Returns nothing. The answer arrives through nativeVpnPermissionResult: false at once when no
     * activity exists, true when consent is already held, and otherwise after the dialog closes,
     * via onActivityResult or the onResume re-check.
     */
    public static void requestVpnPermission() {
        final MadProxyActivity activity = sActivity.get();
        if (activity == null) {
            nativeVpnPermissionResult(false);
            return;
        }
        // prepare and startActivityForResult run on the UI thread whatever thread the native
        // caller is on.
        activity.runOnUiThread(() -> {
            try {
                reportLog("ANDROID", "Calling VpnService.prepare().");
                final Intent preparation = VpnService.prepare(activity);
                if (preparation == null) {
                    reportLog("ANDROID", "VPN permission already granted; system dialog is not required.");
                    nativeVpnPermissionResult(true);
                    return;
                }
                reportLog("ANDROID", "Showing Android VPN permission dialog; action=" + preparation.getAction());
                // The flag is raised before launching so that onResume can finish the request if
                // no result callback arrives. The catch clears it again.
                sVpnPermissionRequestPending = true;
                activity.startActivityForResult(preparation, REQUEST_VPN);
            } catch (Throwable exception) {
                sVpnPermissionRequestPending = false;
                Log.e("madProxy/ANDROID", "VPN permission request failed", exception);
                reportLog("ANDROID", "VPN permission request failed: " + exception.getClass().getName()
                        + ": " + exception.getMessage());
                nativeVpnPermissionResult(false);
            }
        });
    }

    @Override
    protected void onActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data
    ) {
        reportLog("ACTIVITY", "onActivityResult; request=" + requestCode + "; result=" + resultCode);
        // Only RESULT_OK counts as consent. Any other code, including a cancelled dialog, reports
        // false.
        if (requestCode == REQUEST_VPN) {
            reportLog("ANDROID", resultCode == RESULT_OK
                    ? "User granted Android VPN permission."
                    : "User rejected Android VPN permission.");
            completeVpnPermissionRequest(resultCode == RESULT_OK);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Sends the START action with the JSON in the config_json extra as a foreground service
     * request. From here, native code hears only about failures, always through
     * nativeVpnStateChanged with active set to false.
     */
    public static void startVpn(final String tunnelConfigJson) {
        final MadProxyActivity activity = sActivity.get();
        if (activity == null) {
            nativeVpnStateChanged(
                false,
                "Android Activity недоступна."
            );
            return;
        }

        final Intent intent = new Intent(activity, MadProxyVpnService.class);
        intent.setAction("ru.bridanex.madproxy.START");
        intent.putExtra("config_json", tunnelConfigJson);
        try {
            // Logs the config's String.length(), or 0 when the config is null.
            reportLog("ANDROID", "Dispatching VPN foreground service; configBytes="
                    + (tunnelConfigJson == null ? 0 : tunnelConfigJson.length()));
            activity.startForegroundService(intent);
            reportLog("ANDROID", "VPN foreground service dispatch accepted by Android.");
        } catch (Throwable exception) {
            Log.e("madProxy/ANDROID", "Cannot start VPN service", exception);
            reportLog("ANDROID", "Cannot start VPN service: "
                    + exception.getClass().getName() + ": " + exception.getMessage());
            nativeVpnStateChanged(
                false,
                "Не удалось запустить VPN service: " + exception.getMessage()
            );
        }
    }

    public static boolean stopVpn() {
        // Close the tunnel immediately, then also ask the service to stop.
        final boolean tunClosed = MadProxyVpnService.forceCloseTunNow();
        final MadProxyActivity activity = sActivity.get();
        // Without an activity no intent can be sent, so native code is told the VPN is off and the
        // force-close result is returned.
        if (activity == null) {
            nativeVpnStateChanged(false, "VPN отключён.");
            return tunClosed;
        }
        final Intent intent = new Intent(activity, MadProxyVpnService.class);
        intent.setAction("ru.bridanex.madproxy.STOP");
        try {
            activity.startService(intent);
        } catch (final Exception exception) {
            activity.stopService(new Intent(activity, MadProxyVpnService.class));
            nativeVpnStateChanged(false, "VPN отключён.");
        }
        return true;
    }

    /**
     * Package-private entry point for other Java classes. A null status reaches native code as an
     * empty string.
     */
    static void reportVpnState(final boolean active, final String status) {
        nativeVpnStateChanged(active, status == null ? "" : status);
    }

    private static void completeVpnPermissionRequest(final boolean granted) {
        // Clears the flag before notifying native code, so a later onResume check finds nothing
        // pending and does not report again.
        sVpnPermissionRequestPending = false;
        nativeVpnPermissionResult(granted);
    }

    // Central diagnostic sink.
    // Keep failures non-fatal: diagnostics must never throw.
    static void reportLog(final String source, final String message) {
        // Null source and message are replaced, so Logcat, the debug server and native code never
        // receive null.
        final String tag = source == null ? "ANDROID" : source;
        final String text = message == null ? "" : message;
        Log.d("madProxy/" + tag, text);
        MadProxyDebugServer.publish(tag, text);
        // Routine LIBBOX lines are not forwarded to the native log;
        // warnings and failures are.
        if ("LIBBOX".equals(tag)
            && !text.startsWith("WARN")
            && !text.startsWith("ERROR")
            && !text.startsWith("FATAL")) {
            return;
        }
        try {
            nativeDiagnosticLog(tag, text);
        } catch (final Throwable ignored) {
            // Diagnostics failures are ignored.
        }
    }

    // Qt log lines go to Logcat and the debug server only, not to the
    // native diagnostic log.
    public static void reportQtLog(final String message) {
        // Null messages become empty strings, as in reportLog.
        final String text = message == null ? "" : message;
        Log.d("madProxy/QT", text);
        MadProxyDebugServer.publish("QT", text);
    }

    private static native void nativeVpnStateChanged(
        boolean active,
        String status
    );
    private static native void nativeVpnPermissionResult(boolean accepted);
    private static native void nativeDiagnosticLog(String source, String message);
}
