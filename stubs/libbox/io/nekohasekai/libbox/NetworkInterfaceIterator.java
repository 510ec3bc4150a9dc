// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the app's list of network interfaces.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
