// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): per-start overrides of the config.
package io.nekohasekai.libbox;

public final class OverrideOptions {
    private boolean autoRedirect;

    public void setAutoRedirect(boolean value) {
        autoRedirect = value;
    }
}
