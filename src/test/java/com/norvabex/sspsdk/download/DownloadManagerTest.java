/*
 * Tests the download manager under Robolectric against a local HTTP server that serves an APK,
 * returns a failure for a missing path and logs tracking requests. The shared callback puts every
 * DownloadState the manager reports into a blocking queue, and next() reads that queue until a
 * wanted status turns up. The tests cover download, failure, pause and resume with a Range
 * request, the rules of queryStatus and tryInstall, listener removal, the install check at
 * startup, receiver registration as the app goes to the background and returns, package
 * broadcasts, and forced install reports.
 */
package com.norvabex.sspsdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.norvabex.sspsdk.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import unnamed.AppInfo;
import unnamed.AppInfoStore;
import unnamed.DownloadState;
import unnamed.PackageMonitor;
import unnamed.SdkConfig;
import unnamed.SdkContext;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Holds the states in the order the manager reports them; tests drain it with next(), or with
     * poll() where a state must already be there.
     */
    private final BlockingQueue<DownloadState> states = new LinkedBlockingQueue<>();
    /**
     * One callback object per test instance, so the same reference given to queryStatus can later
     * be passed to removeListener.
     */
    private final DownloadManager.DownloadResultCallback callback = states::add;
    private Application app;
    private LocalServer server;
    private AppInfoStore store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        SdkContext.init(app);
        // Each test gets a new server, and tearDown stops it.
        server = new LocalServer();
        store = AppInfoStore.getInstance(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Package and install package match, both URLs point at the local server, and event type 1
     * with download type 1 is a pair that queryStatus counts as a real record.
     */
    private AppInfo appInfo(String packageName) {
        AppInfo info = new AppInfo();
        info.setPackageName(packageName);
        info.setInstallPackageName(packageName);
        info.setDownloadUrl(server.url("/app.apk"));
        info.setLandingUrl("https://ads.example/landing/" + packageName);
        info.setTrackingData(server.url("/track"));
        info.setInstallEventType(1);
        info.setDownloadType(1);
        return info;
    }

    /**
     * The next state with this status; states of other statuses before it are skipped.
     */
    private DownloadState next(int status) throws InterruptedException {
        // Each poll waits up to ten seconds, and null fails the test; states with other statuses
        // are dropped, e.g. the status 1 progress updates before the final 5.
        while (true) {
            DownloadState state = states.poll(10, TimeUnit.SECONDS);
            assertNotNull("no state " + status, state);
            if (state.getStatus() == status) {
                return state;
            }
        }
    }

    private void install(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // Registers the package with the shadow package manager, so installed checks in the
        // manager find it.
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    private String latestToast() {
        // Runs the tasks queued on the main looper so that a toast posted there is shown before
        // its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The first downloadApp makes the install receiver; the app's return to the foreground registers it.
     */
    private ActivityController<Activity> registerReceiver(DownloadManager manager) {
        AppInfo download = appInfo("com.example.receiver");
        // The missing path makes this download fail, so it leaves no file; it is only there to
        // create the receiver.
        download.setDownloadUrl(server.url("/missing.apk"));
        manager.downloadApp(download);
        // setup() takes the activity up to resumed, which brings the app to the foreground and
        // registers the receiver.
        return Robolectric.buildActivity(Activity.class).setup();
    }

    private boolean receiverRegistered(DownloadManager manager) {
        // Matches by identity against the manager's own receiver field.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == manager.installReceiver);
    }

    private void broadcast(String action, String packageName) {
        // The package: URI puts the package name in the intent data; idling the looper delivers
        // the broadcast before the caller asserts.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadSavesTheFileAndTheRecord() throws Exception {
        AppInfo info = appInfo("com.example.download");
        DownloadManager manager = DownloadManager.getInstance();
        // Before any download this returns 0, and it also attaches the callback to this app so
        // later states reach the queue.
        assertEquals(0, manager.queryStatus(info, callback).getStatus());

        assertTrue(manager.downloadApp(info));
        // The first status 1 state must already show progress above zero.
        assertTrue(next(1).getProgress() > 0);
        DownloadState finished = next(5);

        assertEquals(100.0F, finished.getProgress(), 0);
        // The saved file must match the served APK byte for byte.
        assertArrayEquals(server.apk, Files.readAllBytes(Paths.get(finished.getSavePath())));
        assertEquals(5, store.query("com.example.download").getDownloadStatus());
    }

    @Test
    public void failedDownloadGivesSix() throws Exception {
        AppInfo info = appInfo("com.example.failed");
        info.setDownloadUrl(server.url("/missing.apk"));
        DownloadManager manager = DownloadManager.getInstance();
        manager.queryStatus(info, callback);

        manager.downloadApp(info);

        // A failed download is reported as status 6 with progress 0, and the record stores 6.
        assertEquals(0.0F, next(6).getProgress(), 0);
        assertEquals(6, store.query("com.example.failed").getDownloadStatus());
    }

    @Test
    public void downloadPausesAndResumesWhereItStopped() throws Exception {
        AppInfo info = appInfo("com.example.paused");
        DownloadManager manager = DownloadManager.getInstance();
        manager.queryStatus(info, callback);
        manager.downloadApp(info);
        next(1);

        // Calling downloadApp on a running task pauses it; the next call resumes it.
        manager.downloadApp(info);
        float paused = next(2).getProgress();
        assertEquals("下载暂停", latestToast());
        assertTrue(paused > 0 && paused < 100);
        // a running task's status, and the record saved at the pause
        DownloadState queried = manager.queryStatus(info, state -> { });
        assertEquals(2, queried.getStatus());
        assertEquals(paused, queried.getProgress(), 0);
        assertEquals(paused, store.query("com.example.paused").getProgress(), 0);

        manager.downloadApp(info);
        assertEquals("应用下载中", latestToast());
        DownloadState finished = next(5);
        assertArrayEquals(server.apk, Files.readAllBytes(Paths.get(finished.getSavePath())));
        // The first request starts at byte 0, and the resumed request must start later, which
        // shows the partial file was kept.
        server.awaitRequest("/app.apk bytes=0-");
        String resumed = server.awaitRequest("/app.apk bytes=");
        assertFalse(resumed, resumed.endsWith("bytes=0-"));
    }

    @Test
    public void queryStatusFollowsTheRules() {
        DownloadManager manager = DownloadManager.getInstance();
        // An empty package name gives 6, an installed package gives 7, and a package with no
        // stored record gives 0.
        assertEquals(6, manager.queryStatus(appInfo(""), callback).getStatus());
        install("com.example.query.installed");
        assertEquals(7, manager.queryStatus(appInfo("com.example.query.installed"), callback).getStatus());
        assertEquals(0, manager.queryStatus(appInfo("com.example.query.none"), callback).getStatus());

        AppInfo record = appInfo("com.example.query.record");
        record.setDownloadStatus(5);
        store.save(record);
        DownloadState state = manager.queryStatus(record, callback);
        assertEquals(5, state.getStatus());
        // A stored status of 5 is reported with progress 100 even though the record never set a
        // progress.
        assertEquals(100.0F, state.getProgress(), 0);
        record.setDownloadStatus(1);
        record.setProgress(40.0F);
        store.save(record);
        // A stored status of 1 with no running task is reported as paused (2) and keeps the stored
        // 40.
        state = manager.queryStatus(record, callback);
        assertEquals(2, state.getStatus());
        assertEquals(40.0F, state.getProgress(), 0);

        // event types 0 and 5 and download types from 3 count as no record
        for (int[] types : new int[][]{{0, 1}, {5, 1}, {1, 3}}) {
            record.setInstallEventType(types[0]);
            record.setDownloadType(types[1]);
            store.save(record);
            assertEquals(0, manager.queryStatus(record, callback).getStatus());
        }
    }

    @Test
    public void removedListenerHearsNothing() {
        AppInfo info = appInfo("com.example.removed");
        info.setInstallPackageName("com.example.removed.app");
        DownloadManager manager = DownloadManager.getInstance();
        manager.queryStatus(info, callback);

        manager.removeListener(info, callback);
        install("com.example.removed.app");
        // tryInstall still sees the install and returns 7, but the removed callback gets nothing,
        // so the queue stays empty.
        assertEquals(7, manager.tryInstall(info));

        assertTrue(states.isEmpty());
    }

    @Test
    public void tryInstallOpensTheLandingPageOrReportsInstalled() {
        DownloadManager manager = DownloadManager.getInstance();
        // A package that is not installed but has a landing URL opens that URL with ACTION_VIEW,
        // returns 1 and stores download source 9; an empty URL gives 6.
        assertEquals(6, manager.tryInstall(appInfo("")));

        AppInfo info = appInfo("com.example.landing");
        assertEquals(1, manager.tryInstall(info));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/landing/com.example.landing", opened.getDataString());
        assertEquals(9, store.query("com.example.landing").getDownloadSource());

        info.setLandingUrl("");
        assertEquals(6, manager.tryInstall(info));

        manager.queryStatus(info, callback);
        install("com.example.landing");
        assertEquals(7, manager.tryInstall(info));
        // poll() without a timeout: the installed state must already be queued when tryInstall
        // returns.
        DownloadState installed = states.poll();
        assertEquals(7, installed.getStatus());
        assertEquals(100.0F, installed.getProgress(), 0);
    }

    @Test
    public void installCheckAtStartReportsInstalledApps() throws Exception {
        // Clearing the static instance by reflection makes getInstance build a new manager, whose
        // startup check finds the saved, installed package; the finally block restores the old
        // singleton for the other tests.
        Field field = DownloadManager.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object previous = field.get(null);
        store.save(appInfo("com.example.start"));
        install("com.example.start");
        field.set(null, null);
        try {
            DownloadManager.getInstance();
            server.awaitRequest("/track?event=AD_EVENT_INSTALLED&package_name=com.example.start");
            // After the installed event is sent to the tracking URL, the record is deleted.
            assertNull(store.query("com.example.start"));
        } finally {
            field.set(null, previous);
        }
    }

    @Test
    public void backgroundUnregistersAndForegroundChecksInstalls() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        ActivityController<Activity> activity = registerReceiver(manager);
        assertTrue(receiverRegistered(manager));
        AppInfo info = appInfo("com.example.returned");
        store.save(info);
        manager.queryStatus(info, callback);

        // Going to the background unregisters the receiver, so this install sends no broadcast;
        // start() re-registers it and runs the install check.
        activity.pause().stop();
        assertFalse(receiverRegistered(manager));
        install("com.example.returned");
        activity.start();

        assertTrue(receiverRegistered(manager));
        // The foreground check reports progress 100, while the broadcast path reports 0.
        assertEquals(100.0F, next(7).getProgress(), 0);
        assertNull(store.query("com.example.returned"));
        // The report carries the record's download type and install event type besides the event
        // and the package.
        server.awaitRequest("event=AD_EVENT_INSTALLED&package_name=com.example.returned",
                "KEY_DOWNLOAD_TYPE=1", "KEY_INSTALL_EVENT_TYPE=1");
    }

    @Test
    public void packageBroadcastsReachListenersAndMonitor() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        registerReceiver(manager);
        AppInfo info = appInfo("com.example.added");
        store.save(info);
        manager.queryStatus(info, callback);
        BlockingQueue<String> monitored = new LinkedBlockingQueue<>();
        PackageMonitor.PackageListener listener = new PackageMonitor.PackageListener() {
            @Override
            public void onPackageAdded(String packageName) {
                monitored.add("added " + packageName);
            }

            @Override
            public void onPackageRemoved(String packageName) {
                monitored.add("removed " + packageName);
            }
        };
        PackageMonitor.getInstance().addListener(listener);
        try {
            broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.added");
            // The added broadcast reaches both the DownloadState listener and the PackageMonitor
            // listener, deletes the record and sends the install report.
            DownloadState added = next(7);
            assertEquals(0.0F, added.getProgress(), 0);
            assertEquals("com.example.added", added.getPackageName());
            assertNull(store.query("com.example.added"));
            assertEquals("added com.example.added", monitored.poll());
            server.awaitRequest("event=AD_EVENT_INSTALLED&package_name=com.example.added");

            broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.added");
            assertEquals("removed com.example.added", monitored.poll());
            // Removal is passed on to the monitor but produces no DownloadState.
            assertTrue(states.isEmpty());
        } finally {
            PackageMonitor.getInstance().removeListener(listener);
        }
    }

    @Test
    public void installEventTypesZeroAndFiveAreKeptUnlessForced() throws Exception {
        DownloadManager manager = DownloadManager.getInstance();
        registerReceiver(manager);
        AppInfo info = appInfo("com.example.zero");
        info.setInstallEventType(0);
        store.save(info);
        manager.queryStatus(info, callback);

        // With event type 0 the record stays and no state is sent.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.zero");
        assertNotNull(store.query("com.example.zero"));
        assertTrue(states.isEmpty());

        // The forced flag makes the same broadcast report status 7 and delete the record; it is
        // static, so finally resets it for the other tests.
        SdkConfig.setInstallReportForced(true);
        try {
            broadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.zero");
            assertEquals(7, states.poll().getStatus());
            assertNull(store.query("com.example.zero"));
        } finally {
            SdkConfig.setInstallReportForced(false);
        }
    }
}
