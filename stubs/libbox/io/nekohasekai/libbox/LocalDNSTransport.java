// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the app's DNS resolver that the core queries.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext context, byte[] message) throws Exception;

    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
