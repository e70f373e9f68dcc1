/*
 * Robolectric tests that drive a ShakeAd end to end against LocalServer. setUp initializes
 * SdkContext, starts the server and installs a fake accelerometer. shakeAd builds an ad whose icon
 * and tracking URLs point at the server and whose landing URL is a fixed https address. read feeds
 * accelerometer samples with increasing timestamps, and vibrated reads the shadow vibrator's
 * recorded duration. The tests cover layout binding, shake and tap clicks (report plus
 * landing-page intent), starting and stopping the sensors, destroy, timed removal, and a small
 * tilt that must fire nothing.
 */
package com.norvabex.sspsdk.ad.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvabex.sspsdk.LocalServer;
import com.norvabex.sspsdk.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;

import unnamed.AdInfo;
import unnamed.AppInfo;
import unnamed.SdkContext;

@RunWith(RobolectricTestRunner.class)
public class ShakeAdTest {
    private Application app;
    private LocalServer server;
    private FrameLayout container;
    private Sensor accelerometer;
    private ShadowSensorManager sensors;
    /**
     * Strictly increasing event timestamps; read pre-increments the value, so the first event gets
     * 1.
     */
    private long timestamp = 0;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets the context that SDK code uses to start activities and open its store.
        SdkContext.init(app);
        server = new LocalServer();
        container = new FrameLayout(app);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registered with the shadow SensorManager so the view finds an accelerometer when its
        // sensors start.
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        sensors.addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A timeThreshold of -1 turns off timed removal; a positive value removes the view after that
     * many milliseconds of looper time.
     */
    private ShakeAd shakeAd(String packageName, int timeThreshold) throws Exception {
        AppInfo appInfo = new AppInfo();
        appInfo.setPackageName(packageName);
        appInfo.setInstallPackageName(packageName);
        // The landing host is never contacted; the tests only read the intent that would open it.
        appInfo.setLandingUrl("https://ads.example/landing/" + packageName);
        appInfo.setTrackingData(server.url("/track"));
        AdInfo ad = new AdInfo();
        ad.setAuthorIconUrl(server.url("/icon.png"));
        ad.setAuthorNickname("Norva");
        ad.setExtraJson(new JSONObject("{\"title\": \"Shake to open\"}"));
        ad.setAppInfo(appInfo);
        // Building the ad adds the shake view to container, and the tests count container's
        // children to follow it.
        return new ShakeAd(container, ad, timeThreshold);
    }

    private void read(float x, float y, float z) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, z}).setTimestamp(++timestamp).build());
    }

    private long vibrated() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void shakeOpensTheAdsApp() throws Exception {
        ShakeView view = shakeAd("com.example.shake", -1).getShakeView();

        assertEquals(1, container.getChildCount());
        assertEquals("Norva", ((TextView) container.findViewById(R.id.ssp_shake_author_nickname)).getText());
        assertEquals("Shake to open", ((TextView) container.findViewById(R.id.ssp_shake_brand_name)).getText());
        ImageView icon = container.findViewById(R.id.ssp_shake_author_icon);
        // The icon is fetched off the main thread and arrives through a post to the paused main
        // looper. The loop idles that looper and retries up to 100 times at 50 ms, about 5 s in
        // all.
        for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(icon.getDrawable());

        view.startSensors();
        // The first sample after starting the sensors is the baseline, with gravity along z.
        read(0, 0, 9.8F);
        // Gravity moves fully to y, a 90-degree turn, far beyond the 19-degree tilt that the last
        // test shows is ignored.
        read(0, 9.8F, 0);
        read(0, 9.8F, 0); // held there: no second shake
        // The shake triggers a 100 ms vibration.
        assertEquals(100, vibrated());
        // The report is sent from a background thread, so the test blocks until LocalServer logs
        // the matching tracking request.
        server.awaitRequest("event=AD_EVENT_CLICK", "package_name=com.example.shake", "KEY_INTERACTION_TYPE=SHAKE");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://ads.example/landing/com.example.shake", opened.getDataString());
        // Only one activity start: another would mean the held position fired a second click.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void tapSensorsAndRemoval() throws Exception {
        ShakeView view = shakeAd("com.example.tap", -1).getShakeView();
        // A click on the ad's root view counts as a tap and is reported as LAYER_GRAPHIC.
        container.getChildAt(0).performClick();
        server.awaitRequest("event=AD_EVENT_CLICK", "KEY_INTERACTION_TYPE=LAYER_GRAPHIC");
        assertNotNull(shadowOf(app).getNextStartedActivity());

        view.startSensors();
        // The sensors stop right after starting, so the readings below must cause neither a
        // vibration nor an intent.
        view.stopSensors();
        read(0, 0, 9.8F);
        read(0, 9.8F, 0);
        assertEquals(0, vibrated());
        assertNull(shadowOf(app).getNextStartedActivity());

        // started again, the first reading after the start is the baseline
        view.startSensors();
        read(0, 9.8F, 0);
        // This reverses the earlier shake, yet it is still a 90-degree change from the new
        // baseline.
        read(0, 0, 9.8F);
        assertEquals(100, vibrated());

        // An hour of main-looper time passes without the view being removed, because this ad was
        // built with -1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertEquals(1, container.getChildCount());
        // destroy removes the view from container at once.
        view.destroy();
        assertEquals(0, container.getChildCount());

        // The second ad, with a 3000 ms threshold, removes itself once that much looper time has
        // passed.
        shakeAd("com.example.timer", 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void tiltWithinTwentyDegreesFiresNothing() throws Exception {
        ShakeView view = shakeAd("com.example.tilt", -1).getShakeView();
        view.startSensors();
        read(0, 0, 9.8F);
        // 19 degrees from upright along y
        read(0, (float) (9.8 * Math.sin(Math.toRadians(19))), (float) (9.8 * Math.cos(Math.toRadians(19))));

        // The test expects a 19-degree tilt to bring neither a vibration nor a landing-page
        // intent.
        assertEquals(0, vibrated());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
