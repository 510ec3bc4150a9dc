/*
 * Exercises the static entry points of MadProxyActivity under Robolectric and checks what reached
 * the ShadowQtNative fields and which lines were logged under the madProxy tags. These methods
 * need a live activity, so after destroy they report no permission or an error status. Consent is
 * steered through ShadowVpnService's prepare result: null means granted, and an intent means a
 * dialog is pending. That pending request is settled either by receiveResult or by the check that
 * runs on resume and window focus.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import ru.bridanex.madproxy.host.ShadowQtNative;

@RunWith(RobolectricTestRunner.class)
public class MadProxyActivityTest {
    @Before
    public void setUp() throws Exception {
        new AndroidHost();
    }

    /**
     * Counts the messages under tag that contain text; tests expect 1 to show that a line was
     * logged exactly once and not repeated.
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void launchRegistersTheActivityAndLogsTheDevice() {
        ActivityController<MadProxyActivity> controller = Robolectric.buildActivity(MadProxyActivity.class).setup();
        // One onCreate must produce exactly one such line.
        assertEquals(1, logged("madProxy/ACTIVITY", "onCreate; model=robolectric; sdk=35; lanDebug="));
        assertTrue(MadProxyActivity.hasVpnPermission());
        assertEquals(1, logged("madProxy/ANDROID", "VPN permission check: granted=true"));
        // After destroy there is no activity: the permission check reads false, a request is
        // answered false at once, and startVpn reports an unavailable-activity status.
        controller.destroy();
        assertFalse(MadProxyActivity.hasVpnPermission());
        MadProxyActivity.requestVpnPermission();
        assertEquals(Boolean.FALSE, ShadowQtNative.vpnPermission);
        MadProxyActivity.startVpn("{}");
        assertEquals("Android Activity недоступна.", ShadowQtNative.vpnStatus);
    }

    @Test
    public void ciSmokeStartsTheFakeIpVpnOnlyInADebuggableBuildWithConsent() {
        Intent launch = new Intent(AndroidHost.context(), MadProxyActivity.class).putExtra("madproxy_ci_vpn_smoke", true);
        Robolectric.buildActivity(MadProxyActivity.class, launch).setup();
        // Idling the main looper for a second runs work the activity posted there, which must
        // happen before the start intent is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MadProxyVpnService.ACTION_START, started.getAction());
        assertTrue(started.getStringExtra(MadProxyVpnService.EXTRA_CONFIG).contains("\"inet4_range\":\"198.18.0.0/16\""));

        // A non-null prepare result means consent is missing, so this smoke run only logs and
        // starts nothing.
        ShadowVpnService.setPrepareResult(new Intent());
        Robolectric.buildActivity(MadProxyActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, logged("madProxy/CI-SMOKE", "VPN permission is missing"));

        ShadowVpnService.setPrepareResult(null);
        // Consent is restored before the debuggable flag is cleared, so this case tests the build
        // gate alone; the final assertNull shows neither refusal queued a start.
        AndroidHost.context().getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(MadProxyActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, logged("madProxy/CI-SMOKE", "Refusing CI VPN smoke in non-debuggable build."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void physicalNetworkUsesDnsAnswersFromTheLinkPropertiesAndLogsChanges() {
        Robolectric.buildActivity(MadProxyActivity.class).setup();
        assertTrue(MadProxyActivity.physicalNetworkUsesDns(AndroidHost.DNS));
        // A repeated identical query must not log again; the single expected line shows that only
        // changes are logged.
        assertTrue(MadProxyActivity.physicalNetworkUsesDns(AndroidHost.DNS));
        // An address absent from the link's DNS list answers false.
        assertFalse(MadProxyActivity.physicalNetworkUsesDns("10.53.0.9"));
        assertEquals(1, logged("madProxy/NET", "Managed Gateway DNS " + AndroidHost.DNS + ": true"));
    }

    @Test
    public void requestVpnPermissionAnswersAtOnceWhenGranted() {
        Robolectric.buildActivity(MadProxyActivity.class).setup();
        // With consent already given, the answer arrives synchronously, and exactly one result is
        // delivered.
        MadProxyActivity.requestVpnPermission();
        assertEquals(Boolean.TRUE, ShadowQtNative.vpnPermission);
        assertEquals(1, ShadowQtNative.vpnPermissionResults);
    }

    @Test
    public void consentDialogResultIsReportedExactlyOnce() {
        Intent dialog = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(dialog);
        ActivityController<MadProxyActivity> controller = Robolectric.buildActivity(MadProxyActivity.class).setup();
        MadProxyActivity.requestVpnPermission();
        // While the dialog is pending, nothing has been reported yet.
        assertNull(ShadowQtNative.vpnPermission);
        // Consent is granted before the dialog result arrives, so the resume check also finds it
        // granted; the count of 1 shows that the result and the check do not both report.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(controller.get()).receiveResult(dialog, Activity.RESULT_OK, null);
        controller.pause().resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Boolean.TRUE, ShadowQtNative.vpnPermission);
        assertEquals(1, ShadowQtNative.vpnPermissionResults);
    }

    @Test
    public void consentDialogClosedWithoutAResultIsSettledByTheResumeCheck() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        ActivityController<MadProxyActivity> controller = Robolectric.buildActivity(MadProxyActivity.class).setup();
        MadProxyActivity.requestVpnPermission();
        // There is no receiveResult here, and prepare still returns a dialog, so the resume and
        // focus check settles the request as denied, exactly once.
        controller.pause().resume().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Boolean.FALSE, ShadowQtNative.vpnPermission);
        assertEquals(1, ShadowQtNative.vpnPermissionResults);
    }

    @Test
    public void libboxRoutineAndQtLinesStayOutOfTheNativeLog() {
        ShadowQtNative.lastDiagnostic = null;
        // A routine LIBBOX INFO line and Qt lines go only to logcat and never to the native
        // diagnostic; a WARN line is forwarded as "TAG: message".
        MadProxyActivity.reportLog("LIBBOX", "INFO routine");
        MadProxyActivity.reportQtLog("qt line");
        assertNull(ShadowQtNative.lastDiagnostic);
        assertEquals(1, logged("madProxy/QT", "qt line"));
        MadProxyActivity.reportLog("LIBBOX", "WARN outbound failed");
        assertEquals("LIBBOX: WARN outbound failed", ShadowQtNative.lastDiagnostic);
        // A null tag and a null message fall back to ANDROID and an empty text.
        MadProxyActivity.reportLog(null, null);
        assertEquals("ANDROID: ", ShadowQtNative.lastDiagnostic);
    }
}
