package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an app's file over HTTP into the app's own storage, on TaskExecutor. A paused file is
 * resumed with a Range request. The AppInfo record (status, progress) is saved at start, pause,
 * finish and failure.
 */
public class DownloadTask {
    private final Context context;
    private final AppInfo appInfo;
    private final DownloadTaskListener listener;
    private final File file;
    private volatile int status = 0;
    private volatile float progress = 0.0F;
    /**
     * Counts the starts; a run that is no longer the latest stops and reports nothing.
     */
    private volatile int runs = 0;

    public DownloadTask(Context context, AppInfo appInfo, DownloadTaskListener listener) {
        this.context = context;
        this.appInfo = appInfo;
        this.listener = listener;
        this.file = new File(context.getFilesDir(), appInfo.getPackageName() + ".apk");
    }

    public void start() {
        final int run = ++runs;
        status = 1;
        listener.onPrepare();
        save();
        TaskExecutor.getInstance().execute(() -> download(run));
    }

    /**
     * The running download stops at its next block, saves the record and reports the pause.
     */
    public void pause() {
        status = 2;
    }

    public void cancel() {
        status = 0;
    }

    public int getStatus() {
        return status;
    }

    public float getProgress() {
        return progress;
    }

    private void save() {
        appInfo.setDownloadStatus(status);
        appInfo.setProgress(progress);
        AppInfoStore.getInstance(context).save(appInfo);
    }

    private void download(int run) {
        // One run at a time writes the file, so a resume starts where the previous run stopped.
        synchronized (file) {
            String packageName = appInfo.getPackageName();
            HttpURLConnection connection = null;
            try {
                long done = file.length();
                connection = (HttpURLConnection) new URL(appInfo.getDownloadUrl()).openConnection();
                connection.setRequestProperty("Range", "bytes=" + done + "-");
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_OK) {
                    // 服务器不支持断点续传，从头下载
                    done = 0;
                } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                    throw new IOException("HTTP " + code);
                }
                long total = done + connection.getContentLengthLong();
                listener.onDownloadStart(packageName, done, total);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, done > 0)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while (runs == run && status == 1 && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        progress = done * 100.0F / total;
                        listener.onProgress(packageName, done, progress, total);
                    }
                }
                if (runs != run || status == 0) {
                    return;
                }
                if (status == 2) {
                    save();
                    listener.onDownloadPaused(packageName, progress);
                    return;
                }
                status = 5;
                progress = 100.0F;
                save();
                listener.onDownloadFinished(packageName, null, file.getPath());
            } catch (IOException e) {
                LogUtils.error("ssp_download", "download failed: " + appInfo.getDownloadUrl(), e);
                if (runs == run) {
                    status = 6;
                    save();
                    listener.onDownloadFailed(packageName);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
