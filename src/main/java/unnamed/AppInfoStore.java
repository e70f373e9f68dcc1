/*
 * Persists AppInfo records in one SQLite table keyed by package name, through a lazily created
 * process-wide singleton built on the application context. save writes all eleven fields and
 * replaces on conflict. query(packageName) and queryAll share a private query that turns each
 * cursor row back into a new AppInfo by column position. AppJumpHelper and DownloadTask both call
 * save.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用下载记录，以包名为键保存在 SQLite 中
 */
public class AppInfoStore extends SQLiteOpenHelper {
    private static final String TABLE = "app_info";
    private static volatile AppInfoStore instance;

    private AppInfoStore(Context context) {
        super(context, "ssp_app_info.db", null, 1);
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. The context given by
     * later callers is ignored, and only the application context is kept, so no Activity is held.
     */
    public static AppInfoStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AppInfoStore.class) {
                if (instance == null) {
                    instance = new AppInfoStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The private query reads columns by index in this order, so any new or reordered column
        // must be matched there.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, download_url TEXT,"
                + " install_package_name TEXT, landing_url TEXT, app_name TEXT, tracking_data TEXT,"
                + " install_event_type INTEGER, download_type INTEGER, download_source INTEGER,"
                + " download_status INTEGER, progress REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 仅有第 1 版
    }

    /**
     * Inserts the record, or replaces the one with the same package name.
     */
    public void save(AppInfo info) {
        ContentValues values = new ContentValues();
        values.put("package_name", info.getPackageName());
        values.put("download_url", info.getDownloadUrl());
        values.put("install_package_name", info.getInstallPackageName());
        values.put("landing_url", info.getLandingUrl());
        values.put("app_name", info.getAppName());
        values.put("tracking_data", info.getTrackingData());
        values.put("install_event_type", info.getInstallEventType());
        values.put("download_type", info.getDownloadType());
        values.put("download_source", info.getDownloadSource());
        values.put("download_status", info.getDownloadStatus());
        values.put("progress", info.getProgress());
        // CONFLICT_REPLACE removes the row with the same package_name before inserting, so saving
        // the same app twice leaves one row holding the latest values.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public AppInfo query(String packageName) {
        List<AppInfo> list = query("package_name = ?", new String[]{packageName});
        // Because the package name is the primary key, at most one row matches; the result is null
        // when none does.
        return list.isEmpty() ? null : list.get(0);
    }

    public List<AppInfo> queryAll() {
        // A null selection with null arguments selects every row.
        return query(null, null);
    }

    public void delete(String packageName) {
        getWritableDatabase().delete(TABLE, "package_name = ?", new String[]{packageName});
    }

    /**
     * The try-with-resources closes the cursor even if a getter throws. An empty table gives an
     * empty list, never null.
     */
    private List<AppInfo> query(String selection, String[] selectionArgs) {
        List<AppInfo> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs,
                null, null, null)) {
            while (cursor.moveToNext()) {
                // Columns in the order of the table
                AppInfo info = new AppInfo();
                info.setPackageName(cursor.getString(0));
                info.setDownloadUrl(cursor.getString(1));
                info.setInstallPackageName(cursor.getString(2));
                info.setLandingUrl(cursor.getString(3));
                info.setAppName(cursor.getString(4));
                info.setTrackingData(cursor.getString(5));
                info.setInstallEventType(cursor.getInt(6));
                info.setDownloadType(cursor.getInt(7));
                info.setDownloadSource(cursor.getInt(8));
                info.setDownloadStatus(cursor.getInt(9));
                info.setProgress(cursor.getFloat(10));
                list.add(info);
            }
        }
        return list;
    }
}
