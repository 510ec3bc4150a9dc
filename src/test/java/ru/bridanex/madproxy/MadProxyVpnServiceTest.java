/*
 * Drives MadProxyVpnService through MadProxyActivity.startVpn and stopVpn: each call queues an
 * intent, AndroidHost delivers it, and the test waits for the status the service reports to
 * ShadowQtNative. ShadowVpnBuilder.established captures the builder of the last established TUN,
 * so assertions read its config, addresses and routes from there. setUp builds a host and a live
 * activity and clears established; tearDown removes the log hook, then destroys the service and
 * the activity. The concurrency test hooks ShadowLog's stream to pause a service thread at a
 * chosen log line while a second command is queued.
 */
package ru.bridanex.madproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.RouteInfo;
import android.net.VpnService;

import com.android.internal.net.VpnConfig;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import ru.bridanex.madproxy.host.ShadowQtNative;
import ru.bridanex.madproxy.host.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class MadProxyVpnServiceTest {
    private static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"mtu\":1400,"
            + "\"address\":[\"172.19.0.1/30\"],\"auto_route\":true,\"dns_mode\":\"hijack\","
            + "\"dns_address\":[\"172.19.0.2\"],\"route_address\":[\"172.19.0.0/30\",\"198.18.0.0/16\"],"
            + "\"route_exclude_address\":[\"198.18.5.0/24\"]}],\"route\":{\"auto_detect_interface\":true}}";

    private AndroidHost host;
    private ActivityController<MadProxyActivity> activity;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        activity = Robolectric.buildActivity(MadProxyActivity.class).setup();
        ShadowVpnBuilder.established = null;
    }

    @After
    public void tearDown() {
        ShadowLog.stream = null;
        host.destroyService();
        activity.destroy();
    }

    /**
     * Clears the status first so the await reacts only to this start, then returns whatever status
     * is set once one has been reported.
     */
    private String start(String config) throws Exception {
        ShadowQtNative.vpnStatus = null;
        MadProxyActivity.startVpn(config);
        host.deliverServiceIntents();
        assertTrue(AndroidHost.await(() -> ShadowQtNative.vpnStatus != null));
        return ShadowQtNative.vpnStatus;
    }

    private static List<String> routes(VpnService.Builder builder) {
        List<String> routes = new ArrayList<>();
        for (RouteInfo route : builder.routes()) {
            routes.add(route.getDestination() + (route.getType() == RouteInfo.RTN_THROW ? " excluded" : ""));
        }
        return routes;
    }

    @Test
    public void startVpnEstablishesTheSelectiveTun() throws Exception {
        assertTrue(start(CONFIG).startsWith("VPN подключён."));
        assertEquals(Boolean.TRUE, ShadowQtNative.vpnActive);
        // mConfig and mAddresses are private builder fields, read by reflection.
        VpnConfig config = ReflectionHelpers.getField(ShadowVpnBuilder.established, "mConfig");
        assertEquals(1400, config.mtu);
        assertEquals("[172.19.0.1/30]", ReflectionHelpers.getField(ShadowVpnBuilder.established, "mAddresses").toString());
        assertEquals("[172.19.0.0/30, 198.18.0.0/16, 198.18.5.0/24 excluded]", routes(ShadowVpnBuilder.established).toString());
        assertEquals("[172.19.0.2]", config.dnsServers.toString());
        // 1001 is the id of the notification the service posts; its first action is the disconnect
        // button.
        Notification notification = shadowOf(AndroidHost.context().getSystemService(NotificationManager.class)).getNotification(1001);
        assertEquals("Подключено", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Отключить", notification.actions[0].title);
    }

    @Test
    public void perAppRulesTakeInstalledPackagesAndSkipMissingOnes() throws Exception {
        String own = AndroidHost.context().getPackageName();
        // include_package is spliced in before mtu, so the allowed-applications list holds only
        // this app.
        assertTrue(start(CONFIG.replace("\"mtu\"", "\"include_package\":[\"" + own + "\"],\"mtu\"")).startsWith("VPN подключён."));
        VpnConfig config = ReflectionHelpers.getField(ShadowVpnBuilder.established, "mConfig");
        assertEquals(List.of(own), config.allowedApplications);
        // A missing excluded package is logged and skipped, and the VPN still comes up.
        start(CONFIG.replace("\"mtu\"", "\"exclude_package\":[\"com.example.absent\"],\"mtu\""));
        assertEquals(Boolean.TRUE, ShadowQtNative.vpnActive);
        assertTrue(ShadowLog.getLogsForTag("madProxy/TUN").stream()
                .anyMatch(log -> log.msg.equals("Excluded application not found: com.example.absent")));
    }

    @Test
    public void badConfigsFailAndReleaseEverything() throws Exception {
        assertEquals("Пустая конфигурация sing-box.", start(" "));
        assertEquals("Ошибка VPN: sing-box service запущен, но Android TUN не был создан за 8 секунд", start("{}"));
        assertTrue(start("{inbounds").startsWith("Ошибка VPN: "));
        assertEquals("Ошибка VPN: android: unexpected 0.0.0.0/0 route; refusing full-TUN",
                start(CONFIG.replace("172.19.0.0/30", "0.0.0.0/0")));
        assertEquals("Ошибка VPN: android: selective route_address is empty; refusing full-TUN fallback",
                start(CONFIG.replace("\"route_address\"", "\"other\"")));
        ConnectivityManager connectivity = AndroidHost.context().getSystemService(ConnectivityManager.class);
        // Null link properties leave no physical network, which the service checks before
        // starting.
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), null);
        assertEquals("Ошибка VPN: android: physical network is unavailable before VPN start", start(CONFIG));
        // After every failure nothing is left behind: the VPN is inactive, no TUN was established,
        // and the service stopped itself.
        assertEquals(Boolean.FALSE, ShadowQtNative.vpnActive);
        assertNull(ShadowVpnBuilder.established);
        assertTrue(shadowOf(host.deliverServiceIntents()).isStoppedBySelf());
    }

    @Test
    public void startingAgainReusesRebuildsOrReloads() throws Exception {
        start(CONFIG);
        // The same config reuses the running VPN; a moved route rebuilds the TUN with new routes;
        // a change outside the TUN, such as an added log section, reloads without taking the
        // tunnel down.
        assertEquals("VPN уже подключён через sing-box.", start(CONFIG));
        String moved = CONFIG.replace("198.18.0.0/16", "198.19.0.0/16");
        assertTrue(start(moved).startsWith("VPN подключён."));
        assertEquals("[172.19.0.0/30, 198.19.0.0/16, 198.18.5.0/24 excluded]", routes(ShadowVpnBuilder.established).toString());
        assertEquals("VPN маршрут обновлён без снятия защитного туннеля.", start(moved.replace("{\"inbounds\"", "{\"log\":{},\"inbounds\"")));
        assertEquals(Boolean.TRUE, ShadowQtNative.vpnActive);
    }

    /** Holds the thread that logs a line containing text there, after opening reached, until the returned latch opens. */
    private static CountDownLatch holdAt(String text, CountDownLatch reached) {
        CountDownLatch release = new CountDownLatch(1);
        // Replacing ShadowLog's stream sends every logged line through println; only the first
        // match blocks, because reached drops to 0 before the wait and later matches skip it.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (line.contains(text) && reached.getCount() > 0) {
                    reached.countDown();
                    try {
                        // This blocks the logging service thread, not the test thread, until the
                        // test counts release down.
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        };
        return release;
    }

    @Test
    public void aNewerStartQueuedBehindAStartOrAStopConnects() throws Exception {
        // A second start arrives while the first is inside libbox.
        CountDownLatch inLibbox = new CountDownLatch(1);
        // Pauses the service while it logs openTun(), that is, inside libbox opening the TUN.
        CountDownLatch release = holdAt("openTun()", inLibbox);
        MadProxyActivity.startVpn(CONFIG);
        MadProxyVpnService service = host.deliverServiceIntents();
        assertTrue(inLibbox.await(10, TimeUnit.SECONDS));
        // The second start is delivered while the first is still blocked; the final routes show
        // that the newer config wins.
        MadProxyActivity.startVpn(CONFIG.replace("198.18.0.0/16", "198.19.0.0/16"));
        host.deliverServiceIntents();
        release.countDown();
        assertTrue(AndroidHost.await(() -> Boolean.TRUE.equals(ShadowQtNative.vpnActive)));
        assertEquals("[172.19.0.0/30, 198.19.0.0/16, 198.18.5.0/24 excluded]", routes(ShadowVpnBuilder.established).toString());
        // The service has not stopped itself, so destroyIfStopped leaves it running.
        assertFalse(host.destroyIfStopped());
        // A quick disconnect and reconnect: the start is queued behind the stop.
        CountDownLatch stopping = new CountDownLatch(1);
        // Pauses the stop at its disconnected status line so that a start can be queued behind it.
        release = holdAt("VPN отключён.", stopping);
        MadProxyActivity.stopVpn();
        host.deliverServiceIntents();
        assertTrue(stopping.await(10, TimeUnit.SECONDS));
        MadProxyActivity.startVpn(CONFIG);
        host.deliverServiceIntents();
        release.countDown();
        // The service does stop itself, but destroyIfStopped returns false: its stop id differs
        // from the later start's id, so the queued start survives and connects.
        assertTrue(AndroidHost.await(() -> shadowOf(service).isStoppedBySelf()));
        assertFalse(host.destroyIfStopped());
        assertTrue(AndroidHost.await(() -> Boolean.TRUE.equals(ShadowQtNative.vpnActive)));
        assertEquals("[172.19.0.0/30, 198.18.0.0/16, 198.18.5.0/24 excluded]", routes(ShadowVpnBuilder.established).toString());
    }

    @Test
    public void stopVpnClosesTheTunAtOnceThenStopsTheService() throws Exception {
        start(CONFIG);
        MadProxyVpnService service = host.deliverServiceIntents();
        // stopVpn closes the TUN synchronously: the descriptor is already null and the status is
        // set before any intent is delivered, and the service stops itself only once the stop
        // intent arrives.
        assertTrue(MadProxyActivity.stopVpn());
        assertNull(ReflectionHelpers.getField(service, "tunDescriptor"));
        assertEquals("VPN отключён.", ShadowQtNative.vpnStatus);
        host.deliverServiceIntents();
        assertTrue(AndroidHost.await(() -> shadowOf(service).isStoppedBySelf()));
        assertEquals(Boolean.FALSE, ShadowQtNative.vpnActive);
    }

    @Test
    public void revokedPermissionStopsTheVpn() throws Exception {
        start(CONFIG);
        MadProxyVpnService service = host.deliverServiceIntents();
        // onRevoke is called the way the system would call it; the service then reports the
        // revoked permission, goes inactive and drops its TUN descriptor.
        service.onRevoke();
        assertTrue(AndroidHost.await(() -> "Разрешение Android VPN отозвано.".equals(ShadowQtNative.vpnStatus)));
        assertEquals(Boolean.FALSE, ShadowQtNative.vpnActive);
        assertNull(ReflectionHelpers.getField(service, "tunDescriptor"));
    }
}
