/*
 * Mutable holder for an ad's app data, from its download, landing and tracking URLs to its
 * download status and progress. AppInfoStore writes each field to its own column and rebuilds the
 * object column by column.
 */
package unnamed;

/**
 * The app an ad offers, filled by the host app. DownloadTask keeps its download status and progress,
 * and AppInfoStore saves it by package name.
 */
public class AppInfo {
    private String downloadUrl;
    /**
     * Primary key in AppInfoStore. It also names DownloadTask's file (package name plus .apk) and
     * is sent as package_name with each report.
     */
    private String packageName;
    private String installPackageName;
    private String landingUrl;
    private String appName;
    /**
     * Base URL that EventReporter parses and appends its query parameters to; ShakeAdTest points
     * it at LocalServer's /track.
     */
    private String trackingData;
    private int installEventType;
    private int downloadType;
    private int downloadSource;
    /**
     * Status codes as DownloadTask saves them: 1 on start, 2 on pause, 5 on finish and 6 on
     * failure; 0 until one is set.
     */
    private int downloadStatus;
    /**
     * Percentage from 0 to 100 that DownloadTask computes as done * 100 / total, so 160 KiB of 320
     * KiB gives 50.0; it is set to 100 on finish.
     */
    private float progress;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getInstallPackageName() {
        return installPackageName;
    }

    public void setInstallPackageName(String installPackageName) {
        this.installPackageName = installPackageName;
    }

    public String getLandingUrl() {
        return landingUrl;
    }

    public void setLandingUrl(String landingUrl) {
        this.landingUrl = landingUrl;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTrackingData() {
        return trackingData;
    }

    public void setTrackingData(String trackingData) {
        this.trackingData = trackingData;
    }

    public int getInstallEventType() {
        return installEventType;
    }

    public void setInstallEventType(int installEventType) {
        this.installEventType = installEventType;
    }

    public int getDownloadType() {
        return downloadType;
    }

    public void setDownloadType(int downloadType) {
        this.downloadType = downloadType;
    }

    public int getDownloadSource() {
        return downloadSource;
    }

    public void setDownloadSource(int downloadSource) {
        this.downloadSource = downloadSource;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }
}
