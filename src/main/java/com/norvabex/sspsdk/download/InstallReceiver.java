/*
 * Listens for package added and removed broadcasts on the SDK context, registering only after
 * allowRegistration has run. On an added package it looks up the persisted download record. With
 * no record, listeners simply get a (7, 0) result. With a record whose install event type is not 0
 * or 5, or when reporting is forced, it deletes the record, reports an install event, cancels the
 * task and notifies listeners. Removals are only passed to PackageMonitor. The held listener must
 * be a DownloadManager.InstallEventHandler, through which the receiver reaches the manager's store
 * and listeners.
 */
package com.norvabex.sspsdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AdEvent;
import unnamed.AppInfo;
import unnamed.DownloadState;
import unnamed.EventKey;
import unnamed.EventReporter;
import unnamed.LogUtils;
import unnamed.PackageMonitor;
import unnamed.SdkConfig;
import unnamed.SdkContext;

/**
 * Handles package added and removed broadcasts once register has run.
 */
public class InstallReceiver extends BroadcastReceiver {
    /**
     * Cast to DownloadManager.InstallEventHandler in onReceive; with none set, broadcasts are
     * ignored.
     */
    private InstallEventListener installEventListener;
    /**
     * Never cleared on unregister, so repeated calls reach the system and exceptions are logged.
     */
    private final AtomicBoolean registrationAllowed = new AtomicBoolean(false);

    /**
     * Before allowRegistration this is a no-op; failures from registerReceiver are logged, not
     * thrown.
     */
    public void register() {
        if (!registrationAllowed.get()) {
            return;
        }
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI, so the filter needs this scheme to match
            // them.
            intentFilter.addDataScheme("package");
            SdkContext.getContext().registerReceiver(this, intentFilter);
        } catch (Exception e) {
            LogUtils.error("ssp_receiver", "register install re ex:", e);
        }
    }

    public void setCallback(InstallEventListener installEventListener) {
        this.installEventListener = installEventListener;
    }

    public void allowRegistration() {
        registrationAllowed.set(true);
    }

    /**
     * Also gated on allowRegistration, with failures from unregisterReceiver logged.
     */
    public void unregister() {
        if (!registrationAllowed.get()) {
            return;
        }
        try {
            SdkContext.getContext().unregisterReceiver(this);
        } catch (Exception e) {
            LogUtils.error("ssp_receiver", "register install re ex:", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri uri = intent.getData();
        // 包相关事件必携带 Uri
        // ACTION_PACKAGE_ADDED 代表有包被安装
        // ACTION_PACKAGE_REMOVED 代表应用被卸载
        if (!(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
                || Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
                || uri == null || installEventListener == null) {
            return;
        }

        // For a package: URI the scheme-specific part is the package name.
        final String packageName = uri.getSchemeSpecificPart();
        final String action = intent.getAction();
        DownloadManager.InstallEventHandler handler = (DownloadManager.InstallEventHandler) installEventListener;
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // 查询本平台的下载记录
            AppInfo appInfo = handler.owner.appInfoStore.query(packageName);
            // Progress here is 0, unlike the 100 that InstallCheckTask sends for the same
            // installed code.
            DownloadState result = new DownloadState(7, 0.0F);
            result.setPackageName(packageName);
            if (appInfo != null) {
                String pack = appInfo.getPackageName();
                int installEventType = appInfo.getInstallEventType();
                // This early return also skips PackageMonitor.onPackageAdded, so records with
                // types 0 or 5 are left in the store.
                if ((installEventType == 0 || installEventType == 5)
                        && !SdkConfig.isInstallReportForced()) {
                    return;
                }
                handler.owner.appInfoStore.delete(pack);
                Map<EventKey, Object> baseMap = new HashMap<>();
                baseMap.put(EventKey.KEY_DOWNLOAD_TYPE, appInfo.getDownloadType());
                baseMap.put(EventKey.KEY_INSTALL_EVENT_TYPE, appInfo.getInstallEventType());
                EventReporter.getInstance().report(
                        pack,
                        appInfo.getTrackingData(),
                        AdEvent.AD_EVENT_INSTALLED,
                        baseMap
                );
                // 更新下载状态
                DownloadManager.cancelTask(handler.owner, pack);

                handler.owner.notifyListeners(pack, result);
            } else {
                // 没有下载记录时直接通知监听者
                handler.owner.notifyListeners(packageName, result);
            }
            // Reached for every added package except that early return.
            PackageMonitor.getInstance().onPackageAdded(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            PackageMonitor.getInstance().onPackageRemoved(packageName);
        }
    }

    public interface InstallEventListener {
    }
}
