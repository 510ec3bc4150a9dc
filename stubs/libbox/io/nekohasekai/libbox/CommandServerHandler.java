// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the app's callbacks for the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    void setSystemProxyEnabled(boolean enabled);

    SystemProxyStatus getSystemProxyStatus();

    void writeDebugMessage(String message);

    void triggerNativeCrash();

    int connectSSHAgent();
}
