// Stand-in for sing-box's libbox (a gomobile AAR that no registry serves): the options of Libbox.setup.
package io.nekohasekai.libbox;

/**
 * Only setters, each storing into a private field that nothing in this class reads back, so
 * options set here have no effect.
 */
public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private long logMaxLines;
    private boolean debug;
    private String crashReportSource;
    private String appVersion;
    private String appMarketingVersion;

    public void setBasePath(String value) {
        basePath = value;
    }

    public void setWorkingPath(String value) {
        workingPath = value;
    }

    public void setTempPath(String value) {
        tempPath = value;
    }

    public void setFixAndroidStack(boolean value) {
        fixAndroidStack = value;
    }

    public void setLogMaxLines(long value) {
        logMaxLines = value;
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setCrashReportSource(String value) {
        crashReportSource = value;
    }

    public void setAppVersion(String value) {
        appVersion = value;
    }

    public void setAppMarketingVersion(String value) {
        appMarketingVersion = value;
    }
}
