// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): a type that the project's code names only in signatures.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
