// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the app's answer about the system proxy.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean value) {
        available = value;
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }
}
