/*
 * Runs a VPN service that drives an embedded libbox (sing-box) core and opens a selective Android
 * TUN for it. ACTION_START intents carry a JSON config, and a single-thread executor serializes
 * each start and stop. Each start either reports no change, hot-reloads the running core, tears
 * everything down and rebuilds it, or starts from scratch and waits for openTun to signal through
 * a latch. A generation counter and the startAborted flag let a stop, onDestroy or a 15-second
 * main-thread watchdog cancel a start in flight, and stale callbacks check their captured
 * generation. Teardown goes through closeCore, which closes the TUN first.
 */
package ru.bridanex.madproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.IpPrefix;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;

import java.io.File;
import java.net.InetAddress;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MadProxyVpnService extends VpnService {
    /**
     * Intent actions handled by onStartCommand; any other action, and a null intent, is ignored
     * and returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "ru.bridanex.madproxy.START";
    public static final String ACTION_STOP = "ru.bridanex.madproxy.STOP";
    /**
     * Key of the string extra holding the full sing-box JSON config for ACTION_START; a null or
     * blank value stops the service without touching libbox.
     */
    public static final String EXTRA_CONFIG = "config_json";

    private static final String CHANNEL_ID = "madproxy_vpn";
    /**
     * One id shared by startForeground and updateNotification, so every status change replaces the
     * same notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 1001;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at that instance; the
     * static forceCloseTunNow reaches the running service through it.
     */
    private static volatile MadProxyVpnService sInstance;
    /**
     * Static so it outlives a destroyed service instance within the same process; read and written
     * only while holding LIBBOX_SETUP_LOCK.
     */
    private static volatile boolean sLibboxSetup;
    /** Libbox.setup(...) выполняется один раз на процесс. */
    private static final Object LIBBOX_SETUP_LOCK = new Object();

    /**
     * Single thread, so startBackend and stopBackend never overlap and a queued stop always runs
     * after the start queued before it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the watchdog still fires while the executor thread is blocked
     * inside libbox.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    private CommandServer commandServer;
    private MadProxyPlatformInterface platformInterface;
    /**
     * Set only by openTun after establish succeeds and cleared by closeTun; non-null means the
     * Android interface is up.
     */
    private ParcelFileDescriptor tunDescriptor;
    /**
     * Becomes true only at the end of a start that confirmed the TUN, and every teardown path
     * clears it; the hot-reload branch depends on it.
     */
    private volatile boolean started;
    private volatile boolean startAborted;
    /**
     * Raised by every start, stop and onDestroy; tasks and callbacks capture it and compare.
     * Example: a start captures 3, a stop raises it to 4, and the start's next check sees 3 != 4
     * and abandons.
     */
    private volatile int startGeneration;
    /**
     * Exact JSON text of the running config, compared by string equality to spot a repeated start;
     * reset to "" whenever the core is torn down so the next start runs in full.
     */
    private String activeConfig = "";
    /**
     * Replaced before each fresh startOrReloadService; openTun counts it down on success and
     * closeCore counts it down too, so a waiting start also wakes on teardown.
     */
    private volatile CountDownLatch tunReadyLatch = new CountDownLatch(1);

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        MadProxyDebugServer.start(getApplicationContext());
        MadProxyActivity.reportLog(
            "VPN",
            "Service onCreate; sdk=" + Build.VERSION.SDK_INT
                + "; lanDebug=" + MadProxyDebugServer.localAddresses() + ":" + MadProxyDebugServer.LOG_PORT
        );
        // The channel must exist before any notification on it is posted through startForeground.
        createNotificationChannel();
    }

    /** Немедленно закрывает Android TUN, не дожидаясь остановки libbox. */
    static boolean forceCloseTunNow() {
        // Read once into a local so a concurrent onDestroy clearing the field cannot turn this
        // into a null dereference; returns false when no service is alive.
        MadProxyVpnService service = sInstance;
        if (service == null) {
            return false;
        }
        // Clearing both fields stops the next START from taking the hot-reload path against a
        // closed TUN.
        service.started = false;
        service.activeConfig = "";
        service.closeTun();
        MadProxyActivity.reportLog("VPN", "Аварийное отключение: Android TUN закрыт немедленно.");
        MadProxyActivity.reportVpnState(false, "VPN отключён.");
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gets a null action and falls through to the unknown-action return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_STOP.equals(action)) {
            // Marking the start aborted and raising the generation before queueing the stop makes
            // any start still waiting on the executor or blocked in libbox give up at its next
            // check.
            startAborted = true;
            startGeneration++;
            // Закрываем сам TUN сразу, не дожидаясь освобождения остальных ресурсов.
            forceCloseTunNow();
            // Keeps the service in the foreground while teardown runs; stopBackend later removes
            // the notification.
            startForeground(NOTIFICATION_ID, buildNotification("Отключение…"));
            // Queued behind any running start; startId lets stopSelf end the service only when no
            // newer start has been delivered since.
            executor.execute(() -> stopBackend("VPN отключён.", startId));
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(action)) {
            return START_NOT_STICKY;
        }
        String configJson = intent.getStringExtra(EXTRA_CONFIG);
        // A blank config is refused before the service goes foreground or touches libbox.
        if (configJson == null || configJson.trim().isEmpty()) {
            MadProxyActivity.reportVpnState(false, "Пустая конфигурация sing-box.");
            stopSelf();
            return START_NOT_STICKY;
        }
        startForeground(NOTIFICATION_ID, buildNotification("Подключение…"));
        startAborted = false;
        // Each start captures its own generation; the watchdog, startBackend and the libbox
        // handler all compare against it.
        final int generation = ++startGeneration;
        // Acts only if this start is still current, not yet started and not already aborted after
        // 15 s; it closes the TUN at once and closes the libbox service on its own thread so the
        // main thread never blocks on a hung core. The stuck startBackend then sees startAborted
        // and throws into its catch block.
        watchdogHandler.postDelayed(() -> {
            if (generation == startGeneration && !started && !startAborted) {
                startAborted = true;
                MadProxyActivity.reportLog("ERROR", "Android watchdog: startOrReloadService не завершился за 15 секунд.");
                forceCloseTunNow();
                MadProxyDefaultNetworkMonitor.stop();
                // Snapshot taken on the main thread; the executor may replace or null the field at
                // any time.
                final CommandServer staleServer = commandServer;
                if (staleServer != null) {
                    new Thread(() -> {
                        try { staleServer.closeService(); } catch (Throwable ignored) {}
                    }, "madProxy-libbox-watchdog").start();
                }
            }
        }, 15_000L);
        executor.execute(() -> startBackend(configJson, generation, startId));
        return START_NOT_STICKY;
    }

    private void startBackend(String configJson, int generation, int startId) {
        MadProxyActivity.reportLog("VPN", "Запуск sing-box backend.");
        // Cheap check before any libbox work, since a stop or newer start may already have been
        // queued ahead of this task's run.
        if (generation != startGeneration || startAborted) {
            MadProxyActivity.reportLog("VPN", "Запуск отменён до входа в libbox.");
            return;
        }
        try {
            // prepare returns a consent Intent when the user has not approved VPN use; a service
            // cannot show it, so the start fails instead.
            if (prepare(this) != null) {
                throw new IllegalStateException("Android VPN permission is missing");
            }
            // The in-place branch applies only when the core, its command server and the TUN are
            // all live.
            if (started && commandServer != null && tunDescriptor != null) {
                // Equal JSON text means nothing to do; the UI just gets the connected state again.
                if (configJson.equals(activeConfig)) {
                    MadProxyActivity.reportVpnState(true, "VPN уже подключён через sing-box.");
                    return;
                }
                // The new config is validated first; a rejection lands in the catch block like any
                // other start failure.
                Libbox.checkConfig(configJson);
                // Interface-level changes need a new VpnService interface, so everything is closed
                // and execution falls through to the full start below.
                if (tunTopologyChanged(activeConfig, configJson)) {
                    MadProxyActivity.reportLog(
                        "VPN",
                        "ROUTE • UPDATE • изменился набор Android TUN routes; выполняем короткий контролируемый rebuild VpnService interface."
                    );
                    closeCore();
                    started = false;
                    activeConfig = "";
                } else {
                    // Only routing policy changed, so the TUN and command server stay up and
                    // libbox reloads with the same overrides a fresh start uses.
                    OverrideOptions overrideOptions = new OverrideOptions();
                    overrideOptions.setAutoRedirect(false);
                    MadProxyActivity.reportLog(
                        "VPN",
                        "Security reload: политика доменов/transport изменилась без изменения Android TUN routes."
                    );
                    commandServer.startOrReloadService(configJson, overrideOptions);
                    activeConfig = configJson;
                    updateNotification("Маршрут обновлён");
                    MadProxyActivity.reportVpnState(true, "VPN маршрут обновлён без снятия защитного туннеля.");
                    return;
                }
            }
            // Reached when started is set but the server or TUN is missing; resetting makes the
            // fresh start below begin from a known state.
            if (started) {
                MadProxyActivity.reportLog("VPN", "Backend помечен started, но service/TUN неполны — выполняем чистый перезапуск.");
                closeCore();
                started = false;
                activeConfig = "";
            }

            // Performed once per process; later starts return at once.
            setupLibbox();
            MadProxyActivity.reportLog("VPN", "libbox setup завершён.");
            Libbox.checkConfig(configJson);
            MadProxyActivity.reportLog("VPN", "\u0428\u0430\u0433 2 \u0438\u0437 3 \u2014 sing-box checkConfig: OK.");

            // The monitor must run before the core starts; requireNetwork returning null means no
            // underlying network, and the start fails rather than bringing up a tunnel with
            // nothing behind it.
            MadProxyDefaultNetworkMonitor.start(this);
            if (MadProxyDefaultNetworkMonitor.requireNetwork() == null) {
                throw new IllegalStateException("android: physical network is unavailable before VPN start");
            }
            // Passed to the CommandServer below and shut down in closeCore.
            platformInterface = new MadProxyPlatformInterface(this);
            // Callbacks from the libbox core; only serviceStop and writeDebugMessage change
            // anything here.
            CommandServerHandler handler = new CommandServerHandler() {
                @Override
                public void serviceStop() {
                    // Устаревший запуск libbox не должен гасить уже новый VPN.
                    if (generation != startGeneration) {
                        MadProxyActivity.reportLog("VPN", "Ignoring stale libbox serviceStop from generation "
                            + generation + "; active=" + startGeneration);
                        return;
                    }
                    // Goes through the executor like any other stop and carries this start's
                    // startId.
                    executor.execute(() -> stopBackend("VPN остановлен ядром sing-box.", startId));
                }

                @Override
                public void serviceReload() {
                    // Hot-update запускается через CommandServer.startOrReloadService.
                }

                @Override
                public void setSystemProxyEnabled(boolean enabled) {
                    // System proxy не поддерживается; вызов игнорируется.
                }

                @Override
                public SystemProxyStatus getSystemProxyStatus() {
                    // Tells libbox that system proxy control is neither available nor enabled.
                    SystemProxyStatus status = new SystemProxyStatus();
                    status.setAvailable(false);
                    status.setEnabled(false);
                    return status;
                }

                @Override
                public void writeDebugMessage(String message) {
                    // Blank debug lines are dropped so the log is not flooded with empty entries.
                    if (message != null && !message.trim().isEmpty()) {
                        MadProxyActivity.reportLog("LIBBOX", message);
                    }
                }

                @Override
                public void triggerNativeCrash() {
                    // Тестовое обрушение отключено.
                    throw new UnsupportedOperationException("native crash disabled");
                }

                @Override
                public int connectSSHAgent() {
                    // SSH agent не поддерживается.
                    return -1;
                }
            };
            commandServer = new CommandServer(handler, platformInterface);
            commandServer.start();
            MadProxyActivity.reportLog("VPN", "CommandServer запущен.");
            OverrideOptions overrideOptions = new OverrideOptions();
            overrideOptions.setAutoRedirect(false);
            // A new latch right before startOrReloadService means a countDown from openTun during
            // that call lands on the latch awaited below, not on an old one closeCore already
            // released.
            tunReadyLatch = new CountDownLatch(1);
            // May block for a long time; the watchdog can abort meanwhile, which the next check
            // detects.
            commandServer.startOrReloadService(configJson, overrideOptions);
            if (generation != startGeneration || startAborted) {
                throw new IllegalStateException("Android watchdog отменил зависший запуск sing-box");
            }
            MadProxyActivity.reportLog("VPN", "sing-box service принял конфигурацию; ожидаем создание Android TUN.");
            // If openTun already ran inside startOrReloadService the wait is skipped. Otherwise it
            // waits up to 8 s; a countDown from closeCore leaves tunDescriptor null, so a teardown
            // during the wait also fails the start.
            if (tunDescriptor == null && (!tunReadyLatch.await(8, TimeUnit.SECONDS) || tunDescriptor == null)) {
                throw new IllegalStateException("sing-box service запущен, но Android TUN не был создан за 8 секунд");
            }
            MadProxyActivity.reportLog("VPN", "Android TUN подтверждён, VPN можно считать подключённым.");
            // Checked again because the watchdog or a stop may have fired during the wait.
            if (generation != startGeneration || startAborted) {
                throw new IllegalStateException("Запуск VPN был отменён watchdog.");
            }
            // Written last, after the TUN is confirmed, so the hot-reload check at the top only
            // ever sees a fully running core.
            activeConfig = configJson;
            started = true;
            updateNotification("Подключено");
            MadProxyActivity.reportVpnState(true, "VPN подключён. Трафик обслуживает sing-box/libbox 1.14.1.");
        } catch (Throwable throwable) {
            // A newer start, a stop or destroy raised the generation and takes the service on from
            // here, so a superseded start only releases what it opened.
            if (generation != startGeneration) {
                // A superseded start must not report an error or stop the service now owned by the
                // newer generation.
                closeCore();
                return;
            }
            // Falls back to the class name so the UI never shows an empty error text.
            String message = throwable.getMessage();
            if (message == null || message.trim().isEmpty()) {
                message = throwable.getClass().getSimpleName();
            }
            Log.e("madProxy/VPN", "Failed to start VPN", throwable);
            MadProxyActivity.reportLog("ERROR", "VPN start failed: " + throwable.getClass().getSimpleName() + ": " + message);
            // Every other failure, the watchdog's cancellation included, releases all resources and
            // stops the service.
            closeCore();
            updateNotification("Ошибка подключения");
            MadProxyActivity.reportVpnState(false, "Ошибка VPN: " + message);
            stopForegroundCompat();
            stopSelf();
        }
    }

    private void setupLibbox() throws Exception {
        // The static flag under a class-wide lock allows one setup even across service instances;
        // it is set only after success, so a failed setup is retried on the next start.
        synchronized (LIBBOX_SETUP_LOCK) {
            if (sLibboxSetup) {
                return;
            }
            File baseDir = getFilesDir();
            // getExternalFilesDir returns null when shared storage is unavailable, so a subfolder
            // of the internal files dir stands in.
            File workingDir = getExternalFilesDir(null);
            if (workingDir == null) {
                workingDir = new File(baseDir, "working");
            }
            File tempDir = getCacheDir();
            // mkdirs results are not checked; an unusable directory only surfaces when libbox
            // fails to use it.
            baseDir.mkdirs();
            workingDir.mkdirs();
            tempDir.mkdirs();

            SetupOptions setupOptions = new SetupOptions();
            setupOptions.setBasePath(baseDir.getAbsolutePath());
            setupOptions.setWorkingPath(workingDir.getAbsolutePath());
            setupOptions.setTempPath(tempDir.getAbsolutePath());
            setupOptions.setFixAndroidStack(true);
            setupOptions.setLogMaxLines(3000L);
            setupOptions.setDebug(true);
            setupOptions.setCrashReportSource("madProxy");
            // Defaults stay in place if the package lookup throws.
            String versionName = "unknown";
            String versionCode = "0";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (packageInfo.versionName != null) {
                    versionName = packageInfo.versionName;
                }
                versionCode = Long.toString(packageInfo.getLongVersionCode());
            } catch (Exception ignored) {
            }
            setupOptions.setAppVersion(versionCode);
            setupOptions.setAppMarketingVersion(versionName);
            Libbox.setup(setupOptions);
            // A failure here is swallowed so the start goes on.
            try {
                Libbox.setLocale(Locale.getDefault().toLanguageTag());
            } catch (Exception ignored) {
                // Локаль некритична и не должна блокировать запуск VPN.
            }
            sLibboxSetup = true;
        }
    }

    /**
     * Builds the Android VPN interface from libbox's TUN options and returns its raw fd, while
     * this service keeps owning the ParcelFileDescriptor. Routing is kept selective: an empty
     * route list or an IPv4 default route throws instead of capturing all traffic.
     */
    int openTun(TunOptions options) throws Exception {
        if (prepare(this) != null) {
            throw new IllegalStateException("android: missing vpn permission");
        }
        // Kept until the replacement is established, so a failed rebuild leaves the old interface
        // open.
        ParcelFileDescriptor previousDescriptor = tunDescriptor;
        MadProxyActivity.reportLog(
            "TUN",
            "openTun(): MTU=" + options.getMTU()
                + ", autoRoute=" + options.getAutoRoute()
                + ", strictRoute=" + options.getStrictRoute()
        );

        Builder builder = new Builder()
            .setSession("madProxy")
            .setMtu(options.getMTU());
        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }

        // Address counts only feed the summary log line.
        int ipv4Addresses = addAddresses(builder, options.getInet4Address());
        int ipv6Addresses = addAddresses(builder, options.getInet6Address());
        int dnsServers = 0;
        int addedRoutes = 0;
        int excludedRoutes = 0;

        // With autoRoute off the interface gets addresses only: no DNS servers, routes or per-app
        // filters.
        if (options.getAutoRoute()) {
            // DNS mode "disabled" skips DNS servers but still adds routes.
            if (!"disabled".equals(options.getDNSMode().getValue())) {
                StringIterator dnsIterator = options.getDNSServerAddress();
                while (dnsIterator != null && dnsIterator.hasNext()) {
                    String address = dnsIterator.next();
                    if (address != null && !address.isEmpty()) {
                        MadProxyActivity.reportLog("TUN", "DNS server: " + address);
                        builder.addDnsServer(address);
                        dnsServers++;
                    }
                }
            }

            // API 33+ path uses IpPrefix routes and excludeRoute; an empty IPv4 route list is an
            // error rather than a fall back to routing everything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                RoutePrefixIterator routeIterator = options.getInet4RouteAddress();
                if (routeIterator != null && routeIterator.hasNext()) {
                    addedRoutes += addIpPrefixRoutes(builder, routeIterator, false);
                } else {
                    throw new IllegalStateException("android: selective route_address is empty; refusing full-TUN fallback");
                }
                routeIterator = options.getInet6RouteAddress();
                if (routeIterator != null && routeIterator.hasNext()) {
                    addedRoutes += addIpPrefixRoutes(builder, routeIterator, false);
                } else {
                    // With no IPv6 routes but an IPv6 interface address, "::/0" sends all IPv6
                    // traffic into the tunnel; with no IPv6 address, no IPv6 route is added.
                    routeIterator = options.getInet6Address();
                    if (routeIterator != null && routeIterator.hasNext()) {
                        builder.addRoute("::", 0);
                        addedRoutes++;
                    }
                }
                // Exclusions may be empty; they add nothing to addedRoutes.
                excludedRoutes += addIpPrefixRoutes(builder, options.getInet4RouteExcludeAddress(), true);
                excludedRoutes += addIpPrefixRoutes(builder, options.getInet6RouteExcludeAddress(), true);
            } else {
                // Before API 33 there is no excludeRoute, so only the route ranges apply, and the
                // check fires only when both lists add nothing.
                addedRoutes += addRoutes(builder, options.getInet4RouteRange());
                addedRoutes += addRoutes(builder, options.getInet6RouteRange());
                if (addedRoutes == 0) {
                    throw new IllegalStateException("android: selective route range is empty; refusing full-TUN/empty-route fallback");
                }
            }

            // Android's Builder does not allow allowed and disallowed apps together; if both lists
            // are non-empty, addDisallowedApplication throws UnsupportedOperationException, which
            // is not caught here and fails openTun.
            StringIterator allowedIterator = options.getIncludePackage();
            while (allowedIterator != null && allowedIterator.hasNext()) {
                String packageName = allowedIterator.next();
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                try {
                    // NameNotFoundException means the package is not installed; it is logged and
                    // skipped.
                    builder.addAllowedApplication(packageName);
                    MadProxyActivity.reportLog("TUN", "Allowed application: " + packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    // Удалённое приложение не должно ломать запуск всего VPN.
                    MadProxyActivity.reportLog("TUN", "Allowed application not found: " + packageName);
                }
            }

            StringIterator excludedIterator = options.getExcludePackage();
            while (excludedIterator != null && excludedIterator.hasNext()) {
                String packageName = excludedIterator.next();
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                try {
                    builder.addDisallowedApplication(packageName);
                    MadProxyActivity.reportLog("TUN", "Excluded application: " + packageName);
                } catch (PackageManager.NameNotFoundException ignored) {
                    MadProxyActivity.reportLog("TUN", "Excluded application not found: " + packageName);
                }
            }
        }

        MadProxyActivity.reportLog(
            "TUN",
            "MTU=" + options.getMTU()
                + ", addresses=" + (ipv4Addresses + ipv6Addresses)
                + ", DNS=" + dnsServers
                + ", routes=" + addedRoutes
                + ", excluded=" + excludedRoutes
                + ", autoRoute=" + options.getAutoRoute()
                + ", strictRoute=" + options.getStrictRoute()
        );
        MadProxyActivity.reportLog("FAKEIP", "Диапазон 198.18.0.0/16 используется только как внутренняя адресация выбранных доменов.");
        MadProxyActivity.reportLog(
            "ROUTE",
            "Selective Android VPN: default route 0.0.0.0/0 не установлен; иначе запуск был бы отклонён."
        );

        // establish returns null when the app is not prepared or consent was revoked.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("android: the application is not prepared or is revoked");
        }
        // Если libbox повторно просит открыть TUN во время reload/recovery,
        // старый descriptor нельзя оставлять висящим в нашем владении.
        tunDescriptor = descriptor;
        // Closed only when a different descriptor replaced it; a close failure is ignored because
        // ownership already moved.
        if (previousDescriptor != null && previousDescriptor != descriptor) {
            try {
                previousDescriptor.close();
                MadProxyActivity.reportLog("TUN", "Предыдущий TUN закрыт после успешного создания replacement.");
            } catch (Exception ignored) {
                // Отдаём descriptor в libbox в любом случае; владение уже сменилось.
            }
        }
        MadProxyActivity.reportLog("TUN", "TUN established, fd=" + tunDescriptor.getFd());
        // Releases the start waiting in startBackend.
        tunReadyLatch.countDown();
        return tunDescriptor.getFd();
    }

    /**
     * Adds every non-null prefix as an interface address and returns how many were added; a null
     * iterator adds nothing.
     */
    private static int addAddresses(Builder builder, RoutePrefixIterator iterator) {
        int count = 0;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            if (prefix == null) {
                continue;
            }
            MadProxyActivity.reportLog("TUN", "Address: " + prefix.address() + "/" + prefix.prefix());
            builder.addAddress(prefix.address(), prefix.prefix());
            count++;
        }
        return count;
    }

    /**
     * Pre-API-33 route adder; it rejects only the exact IPv4 default and counts added routes.
     */
    private static int addRoutes(Builder builder, RoutePrefixIterator iterator) {
        int count = 0;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            if (prefix == null) {
                continue;
            }
            String address = prefix.address();
            int maskBits = prefix.prefix();
            if (isIpv4DefaultRoute(address, maskBits)) {
                throw new IllegalStateException("android: unexpected 0.0.0.0/0 route; refusing full-TUN");
            }
            MadProxyActivity.reportLog("TUN", "Route: " + address + "/" + maskBits + routeRole(address, maskBits));
            builder.addRoute(address, maskBits);
            count++;
        }
        return count;
    }

    /** Точная проверка full default; /8 и /16 являются обычными selective-маршрутами. */
    private static boolean isIpv4DefaultRoute(String address, int maskBits) {
        return maskBits == 0 && "0.0.0.0".equals(address);
    }

    private static String routeRole(String address, int maskBits) {
        if ("198.18.0.0".equals(address) && maskBits == 16) {
            return "  [FakeIP selected domains]";
        }
        if ((address.startsWith("172.19.") || address.startsWith("172.29.")) && maskBits >= 30) {
            return "  [TUN service]";
        }
        return "  [protected CIDR]";
    }

    private static int addIpPrefixRoutes(Builder builder, RoutePrefixIterator iterator, boolean exclude) throws Exception {
        int count = 0;
        while (iterator != null && iterator.hasNext()) {
            RoutePrefix prefix = iterator.next();
            if (prefix == null) {
                continue;
            }
            String address = prefix.address();
            int maskBits = prefix.prefix();
            if (!exclude && isIpv4DefaultRoute(address, maskBits)) {
                throw new IllegalStateException("android: unexpected 0.0.0.0/0 route; refusing full-TUN");
            }
            // IpPrefix's constructor throws IllegalArgumentException for a prefix length outside
            // the address family's range, failing openTun.
            IpPrefix ipPrefix = new IpPrefix(InetAddress.getByName(address), maskBits);
            MadProxyActivity.reportLog("TUN", (exclude ? "Exclude route: " : "Route: ") + address + "/" + maskBits + (exclude ? "" : routeRole(address, maskBits)));
            if (exclude) {
                builder.excludeRoute(ipPrefix);
            } else {
                builder.addRoute(ipPrefix);
            }
            count++;
        }
        return count;
    }

    /** Сравнивает параметры tun inbound, влияющие на Android TUN; при сомнении сообщает об изменении. */
    private static boolean tunTopologyChanged(String oldConfig, String newConfig) {
        try {
            JSONObject oldTun = findTunInbound(new JSONObject(oldConfig));
            JSONObject newTun = findTunInbound(new JSONObject(newConfig));
            // Either side lacking a tun inbound counts as changed; an empty old config fails to
            // parse and also counts as changed through the catch.
            if (oldTun == null || newTun == null) {
                return true;
            }
            // Keys outside this list, including every outbound and rule, never force a rebuild and
            // go through the in-place reload.
            String[] fields = {"address", "route_address", "route_exclude_address", "strict_route", "auto_route", "dns_mode", "dns_address", "stack"};
            for (String field : fields) {
                // A missing key and an explicit null both become "null" and compare equal.
                Object oldValue = oldTun.has(field) ? oldTun.get(field) : JSONObject.NULL;
                Object newValue = newTun.has(field) ? newTun.get(field) : JSONObject.NULL;
                // Values are compared by their JSON text, so ordering matters: ["a","b"] versus
                // ["b","a"] counts as a change.
                if (!String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                    return true;
                }
            }
            return false;
        } catch (Throwable throwable) {
            MadProxyActivity.reportLog("WARN", "Не удалось сравнить Android TUN topology; выбираем безопасный rebuild: " + throwable.getMessage());
            return true;
        }
    }

    /**
     * Returns the first inbound whose type is "tun", or null when the inbounds array is missing or
     * has none.
     */
    private static JSONObject findTunInbound(JSONObject root) {
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) {
            return null;
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                return inbound;
            }
        }
        return null;
    }

    /**
     * Runs on the executor. Resources are released before state is reported and the service stops,
     * unless a start that Android delivered after startId is still queued (-1 stops it whatever).
     */
    private void stopBackend(String message, int startId) {
        MadProxyActivity.reportLog("VPN", message);
        // Resources close before the UI hears "disconnected", so a new start triggered by that
        // report finds nothing still open.
        closeCore();
        started = false;
        activeConfig = "";
        MadProxyActivity.reportVpnState(false, message);
        stopForegroundCompat();
        stopSelf(startId);
    }

    /**
     * Safe to call repeatedly: each field is read into a local and nulled before its resource is
     * closed, so a second call closes nothing.
     */
    private void closeCore() {
        // Сначала TUN: пользователь немедленно теряет VPN даже при зависшем ядре.
        closeTun();
        MadProxyDefaultNetworkMonitor.stop();
        CommandServer serverToClose = commandServer;
        commandServer = null;
        if (serverToClose != null) {
            try {
                // The service is stopped before the server closes; errors from either are
                // swallowed so the rest of teardown still runs.
                serverToClose.closeService();
            } catch (Exception ignored) {
            }
            try {
                serverToClose.close();
            } catch (Exception ignored) {
            }
        }
        MadProxyPlatformInterface platformToClose = platformInterface;
        platformInterface = null;
        if (platformToClose != null) {
            platformToClose.shutdown();
        }
        // Wakes a start blocked in await; it sees tunDescriptor null and fails.
        tunReadyLatch.countDown();
        MadProxyActivity.reportLog("VPN", "TUN/monitor/libbox resources закрыты.");
    }

    /**
     * Synchronized because it runs from the main thread and the executor; swapping the field to
     * null inside the lock lets only one caller close a given descriptor.
     */
    private synchronized void closeTun() {
        ParcelFileDescriptor descriptor = tunDescriptor;
        tunDescriptor = null;
        if (descriptor != null) {
            try {
                descriptor.close();
                MadProxyActivity.reportLog("TUN", "TUN descriptor закрыт.");
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        // Handled by stopBackend on the executor like a normal stop.
        executor.execute(() -> stopBackend("Разрешение Android VPN отозвано.", -1));
    }

    @Override
    public void onDestroy() {
        // Same cancellation as ACTION_STOP, so an in-flight start abandons and cleans up after
        // itself.
        startAborted = true;
        startGeneration++;
        // A newer instance may already have replaced the field, and it must keep its value.
        if (sInstance == this) {
            sInstance = null;
        }
        // The TUN goes first on this thread so the interface closes even if closeCore stalls on
        // libbox.
        closeTun();
        closeCore();
        // Interrupts the executor thread, for example one waiting on tunReadyLatch, and drops
        // queued tasks.
        executor.shutdownNow();
        super.onDestroy();
    }

    /**
     * Builds the ongoing notification with a tap intent that opens the activity and a button that
     * sends ACTION_STOP to this service; request codes 0 and 1 keep the two PendingIntents apart.
     */
    private Notification buildNotification(String text) {
        Intent openIntent = new Intent(this, MadProxyActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(
            this,
            0,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent stopIntent = new Intent(this, MadProxyVpnService.class).setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentTitle("madProxy")
            .setContentText(text)
            .setSubText("Выборочный защищённый канал")
            .setContentIntent(openPending)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(R.drawable.ic_vpn, "Отключить", stopPending).build())
            .build();
    }

    private void createNotificationChannel() {
        // Low importance posts the status without sound; creating a channel that already exists
        // with this id is harmless.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "madProxy VPN",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Состояние защищённого канала madProxy");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }

    private void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, buildNotification(text));
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the notification, so none lingers after a stop or
        // failed start.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }
}
