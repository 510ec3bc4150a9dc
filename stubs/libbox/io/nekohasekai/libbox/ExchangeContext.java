// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the core's pending DNS query, answered by the app's transport.
package io.nekohasekai.libbox;

public interface ExchangeContext {
    void success(String addresses);

    void errorCode(int code);
}
