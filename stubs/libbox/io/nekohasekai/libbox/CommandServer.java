// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the core's service host. It checks
// the config, opens the TUN of its first tun inbound through the platform, on a reload too, and
// follows the default interface when route.auto_detect_interface asks for it. It carries no traffic.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private InterfaceUpdateListener interfaceMonitor;
    private boolean running;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() throws Exception {
        running = true;
    }

    public void startOrReloadService(String config, OverrideOptions overrides) throws Exception {
        if (!running) {
            throw new IllegalStateException("command server is not started");
        }
        // Parsing checks the config as Libbox.checkConfig does.
        JSONObject root = new JSONObject(config);
        JSONObject route = root.optJSONObject("route");
        if (interfaceMonitor == null && route != null && route.optBoolean("auto_detect_interface")) {
            interfaceMonitor = (name, index, expensive, constrained) ->
                handler.writeDebugMessage("INFO default interface: " + name + " (index " + index + ")");
            platform.startDefaultInterfaceMonitor(interfaceMonitor);
        }
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                platform.openTun(new TunOptions(inbound));
                return;
            }
        }
    }

    /**
     * Only the interface monitor is released here. The TUN descriptor that openTun returned is
     * never closed, whereas libbox closes its tun inbound when the service stops.
     */
    public void closeService() throws Exception {
        if (interfaceMonitor != null) {
            platform.closeDefaultInterfaceMonitor(interfaceMonitor);
            interfaceMonitor = null;
        }
    }

    public void close() throws Exception {
        closeService();
        running = false;
    }
}
