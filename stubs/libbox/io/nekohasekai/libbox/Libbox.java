// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the library's static entry points.
package io.nekohasekai.libbox;

import org.json.JSONObject;

public final class Libbox {
    private static SetupOptions setupOptions;
    private static String locale;

    private Libbox() {
    }

    public static void setup(SetupOptions options) throws Exception {
        setupOptions = options;
    }

    public static void setLocale(String languageTag) {
        locale = languageTag;
    }

    /** Throws with the JSON parser's message when the config is not a JSON object. */
    public static void checkConfig(String config) throws Exception {
        // Only JSON syntax is checked here. Libbox also rejects configs whose sing-box options are
        // unknown or invalid.
        new JSONObject(config);
    }
}
