package unnamed;

/**
 * Settings the host app may change.
 */
public class SdkConfig {
    /**
     * 为 true 时，安装事件类型为 0 或 5 的记录也上报安装
     */
    private static volatile boolean installReportForced = false;

    public static boolean isInstallReportForced() {
        return installReportForced;
    }

    public static void setInstallReportForced(boolean forced) {
        installReportForced = forced;
    }
}
