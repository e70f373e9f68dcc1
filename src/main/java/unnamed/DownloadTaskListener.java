/*
 * Callbacks from DownloadTask. onPrepare runs on the thread that calls start, before the download
 * is queued; the others run on the TaskExecutor worker.
 */
package unnamed;

/**
 * DownloadTask's events; progress values are percents.
 */
public interface DownloadTaskListener {
    void onDownloadFailed(String packageName);

    void onDownloadStart(String packageName, long downloadLength, long totalLength);

    void onProgress(String packageName, long downloadLength, float progress, float totalLength);

    void onDownloadPaused(String packageName, float progress);

    /**
     * DownloadTask passes null as versionCode.
     */
    void onDownloadFinished(String packageName, String versionCode, String savePath);

    void onPrepare();
}
