// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): what the core asks of the platform (the app implements it).
package io.nekohasekai.libbox;

/**
 * Only abstract signatures with no defaults, so an implementing class must define all of them;
 * most may throw a checked Exception to report failure to the caller.
 */
public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean usePlatformShell();

    ShellSession openShellSession(PlatformUser user, String workDir, StringIterator command, String term, int width, int height) throws Exception;

    void checkPlatformShell() throws Exception;

    PlatformUser lookupUser(String username) throws Exception;

    boolean usePlatformBridge();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    void clearDNSCache();

    WIFIState readWIFIState();

    void sendNotification(Notification notification) throws Exception;

    void startNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    void registerMyInterface(String interfaceName);

    void closeNeighborMonitor(NeighborUpdateListener listener) throws Exception;

    String tailscaleHostname();

    void cancelNotification(String identifier, int typeID) throws Exception;

    int openTun(TunOptions options) throws Exception;
}
