package unnamed;

/**
 * A download's state as the host app's callback reads it: status (0 none, 1 downloading, 2 paused,
 * 5 finished, 6 failed, 7 installed), progress in percent and, when finished, the file's path.
 */
public class DownloadState {
    private final int status;
    private final float progress;
    private final String savePath;
    private String packageName;

    public DownloadState(int status, float progress) {
        this(status, progress, null);
    }

    public DownloadState(int status, float progress, String savePath) {
        this.status = status;
        this.progress = progress;
        this.savePath = savePath;
    }

    public int getStatus() {
        return status;
    }

    public float getProgress() {
        return progress;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
