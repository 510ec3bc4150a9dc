// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the core's listener for the default interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
