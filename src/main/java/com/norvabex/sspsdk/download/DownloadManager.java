/*
 * Keeps one process-wide manager that starts or pauses app downloads per package name, answers
 * status queries, and pushes DownloadState results to callbacks registered for that package.
 * Callbacks are held weakly in lists guarded by lock, while running DownloadTask objects sit in a
 * concurrent map that is read without it. Building the manager starts an InstallCheckTask on the
 * TaskExecutor, and the first downloadApp call wires up an InstallReceiver and a state listener.
 * DownloadProgressAdapter, InstallCheckTask and InstallReceiver report back through
 * notifyListeners and cancelTask.
 */
package com.norvabex.sspsdk.download;

import android.widget.Toast;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppInfo;
import unnamed.AppInfoStore;
import unnamed.AppJumpHelper;
import unnamed.CommonUtils;
import unnamed.DownloadState;
import unnamed.DownloadTask;
import unnamed.DownloadTaskListener;
import unnamed.SdkContext;
import unnamed.TaskExecutor;
import unnamed.ToastUtils;

public class DownloadManager {
    /**
     * Lists are keyed by package name; weak references keep registered callers collectable,
     * cleared entries are pruned in notifyListeners, and a list stays in the map even when it
     * becomes empty.
     */
    private final Map<String, List<WeakReference<DownloadResultCallback>>> callbacksByPackage = new HashMap<>();
    private final int[] lock = new int[0];
    private final Map<String, DownloadTask> downloadTasks = new ConcurrentHashMap<>();
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * manager.
     */
    private static volatile DownloadManager instance;
    /**
     * 记录应用的下载状态，应用安装后删除
     */
    final AppInfoStore appInfoStore;
    /**
     * InstallReceiver casts its listener back to InstallEventHandler to reach this manager through
     * owner.
     */
    private final InstallReceiver.InstallEventListener receiverListener = new InstallEventHandler(this);
    /**
     * Null until the first downloadApp call; NetworkStateListener dereferences it.
     */
    InstallReceiver installReceiver;

    private DownloadManager() {
        appInfoStore = AppInfoStore.getInstance(SdkContext.getContext());
        // appInfoStore is assigned first because the check task reads it, and the task runs
        // asynchronously on the executor.
        scheduleInstallCheck();
    }

    private void scheduleInstallCheck() {
        InstallCheckTask checkTask = new InstallCheckTask(this);
        TaskExecutor.getInstance().execute(checkTask);
    }

    /**
     * Cancels any live task and always drops the map entry, so the next downloadApp for that
     * package builds a new task.
     */
    static void cancelTask(DownloadManager downloadManager, String pack) {
        DownloadTask task = downloadManager.downloadTasks.get(pack);
        if (task != null) {
            task.cancel();
        }
        downloadManager.downloadTasks.remove(pack);
    }

    public interface DownloadResultCallback {
        void onResult(DownloadState result);
    }

    /**
     * 安装广播的回调，持有所属的 DownloadManager
     */
    static final class InstallEventHandler implements InstallReceiver.InstallEventListener {
        final DownloadManager owner;

        InstallEventHandler(DownloadManager owner) {
            this.owner = owner;
        }
    }

    /**
     * Callbacks run synchronously on the caller's thread while lock is held.
     */
    final void notifyListeners(String packageName, DownloadState result) {
        synchronized (lock) {
            List<WeakReference<DownloadResultCallback>> refCallbackList = callbacksByPackage.get(packageName);
            if (refCallbackList == null || refCallbackList.isEmpty()) {
                return;
            }

            Iterator<WeakReference<DownloadResultCallback>> iterator = refCallbackList.iterator();
            while (iterator.hasNext()) {
                WeakReference<DownloadResultCallback> ref = iterator.next();
                DownloadResultCallback callback = ref.get();
                if (callback != null) {
                    callback.onResult(result);
                } else {
                    iterator.remove();
                }
            }
        }
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 已安装时直接返回，否则尝试跳转
     *
     * @param info 与点击的应用相关信息
     */
    public int tryInstall(@NonNull AppInfo info) {
        // Returns 6 for an empty package name or a failed jump and 1 when the jump succeeds. It
        // returns 7 when the app is already installed, and listeners then also get a (7, 100)
        // result.
        String packageName = info.getPackageName();
        boolean isEmptyPackage = CommonUtils.isEmpty(packageName);
        if (isEmptyPackage) {
            return 6;
        }

        // The installed check uses the install package name, while listeners are keyed by the
        // package name.
        boolean installed = CommonUtils.isAppInstalled(info.getInstallPackageName());
        if (installed) {
            // 已安装，直接返回
            DownloadState result = new DownloadState(7, 100.0F);
            notifyListeners(info.getPackageName(), result);
            return 7;
        } else {
            // 未安装，尝试跳转
            info.setDownloadSource(9);
            boolean jumped = AppJumpHelper.jump(info.getLandingUrl(), info.getAppName(), info);
            return jumped ? 1 : 6;
        }
    }

    /**
     * Checks in order: null info, empty package, installed app, then a live task and finally the
     * persisted record. The callback is added only once the first three checks pass, and adding
     * the same callback twice gives it two entries and two onResult calls per event.
     */
    public DownloadState queryStatus(@NonNull AppInfo info, DownloadResultCallback callback) {
        if (info == null) {
            return null;
        }

        String packageName = info.getPackageName();
        boolean isEmptyPackage = CommonUtils.isEmpty(packageName);
        if (isEmptyPackage) {
            return new DownloadState(6, 0.0F);
        }
        boolean installed = CommonUtils.isAppInstalled(packageName);
        if (installed) {
            return new DownloadState(7, 0.0F);
        }

        // 仅在查询下载状态时加入回调
        synchronized (lock) {
            List<WeakReference<DownloadResultCallback>> refCallbackList = callbacksByPackage.get(packageName);
            if (refCallbackList == null) {
                refCallbackList = new ArrayList<>();
                refCallbackList.add(new WeakReference<>(callback));
                callbacksByPackage.put(packageName, refCallbackList);
            } else {
                refCallbackList.add(new WeakReference<>(callback));
            }
        }

        // 首先检查当前的下载
        DownloadTask task = downloadTasks.get(packageName);
        if (task != null) {
            return new DownloadState(task.getStatus(), task.getProgress());
        }

        // 检查持久化的下载记录
        AppInfo appInfo = appInfoStore.query(packageName);
        // Install event types 0 and 5 count as no record, giving (0, 0) just like a missing one.
        if (appInfo == null || appInfo.getInstallEventType() == 0
                || appInfo.getInstallEventType() == 5) {
            // 没有有效的下载记录时标记为未下载
            return new DownloadState(0, 0.0F);
        } else {
            if (appInfo.getDownloadType() >= 3) {
                return new DownloadState(0, 0.0F);
            }
            if (appInfo.getDownloadStatus() == 5) {
                return new DownloadState(5, 100.0F);
            }
            // Any other persisted record reads as code 2 with its stored progress, the code
            // DownloadProgressAdapter sends for a pause.
            return new DownloadState(2, appInfo.getProgress());
        }
    }

    /**
     * Removes only the first reference to callback, so a callback added twice stays once; a null
     * callback matches the first cleared reference.
     */
    public void removeListener(@NonNull AppInfo appInfo, DownloadResultCallback callback) {
        if (appInfo == null) {
            return;
        }
        String packageName = appInfo.getPackageName();
        boolean canIgnoreTheRequest = CommonUtils.isEmpty(packageName);
        if (canIgnoreTheRequest) {
            return;
        }
        synchronized (lock) {
            List<WeakReference<DownloadResultCallback>> refCallbackList = callbacksByPackage.get(packageName);
            if (refCallbackList == null || refCallbackList.isEmpty()) {
                return;
            }
            Iterator<WeakReference<DownloadResultCallback>> iterator = refCallbackList.iterator();
            while (iterator.hasNext()) {
                WeakReference<DownloadResultCallback> weakReference = iterator.next();
                if (weakReference.get() == callback) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 开始或暂停下载
     *
     * @param info 广告应用的信息
     */
    public boolean downloadApp(@NonNull AppInfo info) {
        // One-time setup on the first download; allowRegistration only enables the receiver, and
        // the state listener calls register when it reports a false state.
        if (installReceiver == null) {
            installReceiver = new InstallReceiver();
            installReceiver.setCallback(receiverListener);
            installReceiver.allowRegistration();
            SdkContext.addStateListener(new NetworkStateListener(this));
        }

        DownloadTask downloadTask = downloadTasks.get(info.getPackageName());
        if (downloadTask != null) {
            // Status 1, the code DownloadProgressAdapter sends with progress, pauses the task; any
            // other status restarts it.
            if (downloadTask.getStatus() == 1) {
                ToastUtils.show(SdkContext.getContext(), "下载暂停", Toast.LENGTH_LONG);
                downloadTask.pause();
            } else {
                ToastUtils.show(SdkContext.getContext(), "应用下载中", Toast.LENGTH_LONG);
                downloadTask.start();
            }
        } else {
            DownloadTaskListener taskListener =
                    new DownloadProgressAdapter(this);
            // A new task reports through a DownloadProgressAdapter, which turns its events into
            // notifyListeners calls; the method returns true on every path.
            DownloadTask task = new DownloadTask(SdkContext.getContext(), info, taskListener);
            downloadTasks.put(info.getPackageName(), task);
            task.start();
        }
        return true;
    }
}
