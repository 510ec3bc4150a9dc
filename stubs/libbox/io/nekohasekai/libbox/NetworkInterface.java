// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): one platform network interface as the core sees it.
package io.nekohasekai.libbox;

/**
 * A plain holder in which each setter stores a Java field; DNS servers, gateway and the metered
 * flag have no getter, so they cannot be read back.
 */
public final class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private StringIterator gateway;
    private int type;
    private int flags;
    private boolean metered;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int value) {
        index = value;
    }

    public int getMTU() {
        return mtu;
    }

    public void setMTU(int value) {
        mtu = value;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator value) {
        addresses = value;
    }

    public void setDNSServer(StringIterator value) {
        dnsServer = value;
    }

    public void setGateway(StringIterator value) {
        gateway = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        type = value;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public void setMetered(boolean value) {
        metered = value;
    }
}
