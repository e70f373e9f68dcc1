/*
 * Sweeps every persisted download record and settles those whose app has since been installed,
 * taking the same steps InstallReceiver takes on a package-added broadcast. It runs on the
 * TaskExecutor when DownloadManager is built and each time NetworkStateListener reports a false
 * state.
 */
package com.norvabex.sspsdk.download;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AdEvent;
import unnamed.AppInfo;
import unnamed.CommonUtils;
import unnamed.DownloadState;
import unnamed.EventKey;
import unnamed.EventReporter;
import unnamed.SdkConfig;

class InstallCheckTask implements Runnable {
    final DownloadManager downloadManager;

    InstallCheckTask(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }

    @Override
    public void run() {
        List<AppInfo> dbAppInfoList = this.downloadManager.appInfoStore.queryAll();
        for (AppInfo appInfo : dbAppInfoList) {
            // Installation is checked by install package name, while the store, the report, the
            // task map and listeners use the record's package name.
            String installPackageName = appInfo.getInstallPackageName();
            int downloadType = appInfo.getDownloadType();
            DownloadState result = new DownloadState(7, 100.0F);
            boolean installed = CommonUtils.isAppInstalled(installPackageName);
            if (installed) {
                String packageName = appInfo.getPackageName();
                int installEventType = appInfo.getInstallEventType();
                // && binds tighter than ||, so the forced-report flag alone is enough; otherwise
                // records with types 0 and 5 are left in the store.
                if (installEventType != 0
                        && installEventType != 5
                        || SdkConfig.isInstallReportForced()) {
                    // Deleting the record first means later sweeps do not report the same install
                    // again.
                    this.downloadManager.appInfoStore.delete(packageName);
                    Map<EventKey, Object> baseMap = new HashMap<>();
                    baseMap.put(EventKey.KEY_DOWNLOAD_TYPE, downloadType);
                    baseMap.put(EventKey.KEY_INSTALL_EVENT_TYPE, installEventType);
                    EventReporter.getInstance().report(
                            packageName,
                            appInfo.getTrackingData(),
                            AdEvent.AD_EVENT_INSTALLED,
                            baseMap
                    );
                    // 更新下载状态
                    DownloadManager.cancelTask(downloadManager, packageName);
                    // 回调UI
                    this.downloadManager.notifyListeners(packageName, result);
                }
            }
        }
    }
}
