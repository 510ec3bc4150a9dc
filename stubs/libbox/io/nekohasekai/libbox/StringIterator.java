// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): a list of strings passed between the core and the app.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
