/*
 * Translates one DownloadTask's callbacks into DownloadState codes for
 * DownloadManager.notifyListeners under the same package name. Failure gives 6 at 0 percent,
 * progress gives 1, a pause gives 2 with the current progress, and completion gives 5 at 100;
 * start and prepare events notify nobody.
 */
package com.norvabex.sspsdk.download;

import unnamed.DownloadState;
import unnamed.DownloadTaskListener;

class DownloadProgressAdapter implements DownloadTaskListener {
    final DownloadManager downloadManager;

    DownloadProgressAdapter(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public void onDownloadFailed(String packageName) {
        DownloadState result = new DownloadState(6, 0.0F);
        this.downloadManager.notifyListeners(packageName, result);
    }

    @Override
    public void onDownloadStart(String packageName, long downloadLength, long totalLength) {
        // no-op
    }

    @Override
    public void onProgress(String packageName, long downloadLength, float progress,
                           float totalLength) {
        DownloadState result = new DownloadState(1, progress);
        this.downloadManager.notifyListeners(packageName, result);
    }

    @Override
    public void onDownloadPaused(String packageName, float progress) {
        DownloadState result = new DownloadState(2, progress);
        this.downloadManager.notifyListeners(packageName, result);
    }

    @Override
    public void onDownloadFinished(String packageName, String versionCode, String savePath) {
        // Only the finished state carries savePath, so listeners learn where the file was written.
        DownloadState result = new DownloadState(5, 100.0F, savePath);
        this.downloadManager.notifyListeners(packageName, result);
    }

    @Override
    public void onPrepare() {
        // no-op
    }
}
