// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): a list of address prefixes handed to the app.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
