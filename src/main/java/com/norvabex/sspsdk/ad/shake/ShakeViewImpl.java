/*
 * Shows a full-size ad layer inside the given container, filled with the ad's author icon,
 * nickname and title. A tap on the layer or a tilt of the device becomes an interaction passed to
 * the listener's owner. startSensors, stopSensors and destroy are synchronized and share the
 * sensorRegistered and destroyed flags; they add or remove the single inner ShakeDetector for
 * three sensors. The detector acts only on accelerometer readings: once the tilt angle moves more
 * than 20 degrees from its baseline, it vibrates and calls triggerShake. After destroy the view is
 * detached and sensors are never registered again.
 */
package com.norvabex.sspsdk.ad.shake;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvabex.sspsdk.R;
import com.norvabex.sspsdk.component.imageview.QYNiceImageView;

import unnamed.AdInfo;
import unnamed.AdInteractionType;
import unnamed.InteractionInfo;
import unnamed.SdkContext;
import unnamed.ViewLocationUtils;
import unnamed.ViewUtils;

class ShakeViewImpl implements ShakeView {
    /**
     * 加速度传感器，用于计算手机的倾斜角度
     */
    private final Sensor accelerometer;

    /**
     * 陀螺仪传感器，与加速度传感器一起注册监听
     */
    private final Sensor gyroscope;

    /**
     * 地磁传感器，与加速度传感器一起注册监听
     */
    private final Sensor magnetometer;

    /**
     * 摇一摇 view
     */
    private final View rootView;

    /**
     * 监听摇一摇事件的 listener
     */
    private ShakeListener listener;

    /**
     * 是否现在正在监听传感器的数值
     */
    private boolean sensorRegistered = false;

    /**
     * 是否已销毁，销毁后不再注册传感器
     */
    private boolean destroyed = false;

    /**
     * One listener serves all three sensors, so the single unregisterListener call in stopSensors
     * and destroy removes it from every one of them.
     */
    private final ShakeDetector shakeDetector;

    /**
     * 全局的传感器管理者
     */
    private final SensorManager sensorManager;

    /**
     * timeThreshold is a delay in milliseconds before the layer destroys itself; -1 keeps it until
     * destroy is called from outside.
     */
    ShakeViewImpl(ViewGroup container, AdInfo ad, int timeThreshold) {
        final LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // Inflated without attaching so that it can be added below with explicit MATCH_PARENT
        // params and fill the whole container.
        rootView = inflater.inflate(R.layout.ssp_shake_view, container, false);

        QYNiceImageView authorIcon = rootView.findViewById(R.id.ssp_shake_author_icon);
        container.addView(rootView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The icon's corner radius is 10 dp converted to pixels for the container's display.
        ViewUtils.setRoundCorner(authorIcon, ViewUtils.dpToPx(container.getContext(), 10.0F));
        authorIcon.setImageUrl(ad.getAuthorIconUrl());
        TextView authorNickname = rootView.findViewById(R.id.ssp_shake_author_nickname);
        authorNickname.setText(ad.getAuthorNickname());
        TextView brandNameView = rootView.findViewById(R.id.ssp_shake_brand_name);
        brandNameView.setText(ad.getExtraJson().optString("title"));

        shakeDetector = new ShakeDetector();
        // Sensors come from the SDK-wide context, not the container's, and are looked up once;
        // gyroscope and magnetometer readings reach the detector but are skipped by its type
        // check.
        sensorManager = (SensorManager) SdkContext.getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // -1 表示不自动销毁
        if (timeThreshold != -1) {
            // 到时后自动销毁
            new Handler(Looper.getMainLooper())
                    .postDelayed(ShakeViewImpl.this::destroy, timeThreshold);
        }

        // 点击视图同样触发交互
        rootView.setOnClickListener(v -> {
            InteractionInfo interactionInfo = new InteractionInfo.Builder()
                    .setType(AdInteractionType.LAYER_GRAPHIC)
                    .setView(v)
                    .setLocation(ViewLocationUtils.getLocation(v))
                    .build();
            // A tap with no listener set is dropped; a set listener must be an
            // AdInteractionHandler, since the cast would otherwise fail.
            if (ShakeViewImpl.this.listener != null) {
                ((AdInteractionHandler) ShakeViewImpl.this.listener).owner.handleInteraction(interactionInfo);
            }
        });
    }

    @Override
    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void destroy() {
        destroyed = true;
        if (sensorRegistered) {
            sensorManager.unregisterListener(shakeDetector);
            shakeDetector.resetAngles();
            sensorRegistered = false;
        }

        if (rootView != null) {
            final ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        }
    }

    @Override
    public synchronized void startSensors() {
        // Guards against double registration; the reset makes the first reading after start a
        // fresh baseline instead of comparing with a pose from before the stop.
        if (!sensorRegistered && !destroyed) {
            shakeDetector.resetAngles();
            sensorManager.registerListener(shakeDetector, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(shakeDetector, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(shakeDetector, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
        sensorRegistered = true;
    }

    @Override
    public synchronized void stopSensors() {
        // Does nothing when not registered, so repeated stops are harmless.
        if (sensorRegistered) {
            sensorManager.unregisterListener(shakeDetector);
            shakeDetector.resetAngles();
            sensorRegistered = false;
        }
    }

    /**
     * 向处理之后的 Listener 分发事件
     */
    static void triggerShake(ShakeViewImpl shakeView) {
        if (shakeView.listener != null) {
            InteractionInfo interactionInfo = new InteractionInfo.Builder()
                    .setView(shakeView.rootView).setType(AdInteractionType.SHAKE).build();
            ((AdInteractionHandler) shakeView.listener).owner.handleInteraction(interactionInfo);
        }
    }

    class ShakeDetector implements SensorEventListener {
        /**
         * 第一次记录的倾斜角度
         */
        private float firstAngle = Float.MAX_VALUE;

        /**
         * 最新记录的倾斜角度
         */
        private float secondAngle = Float.MAX_VALUE;

        /**
         * Float.MAX_VALUE marks that no reading has been taken yet; both fields must hold real
         * angles before a shake can be detected.
         */
        public void resetAngles() {
            firstAngle = Float.MAX_VALUE;
            secondAngle = Float.MAX_VALUE;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only accelerometer events count; events from the other two registered sensors fall
            // through with no effect.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                double accelerationX = event.values[0];
                double accelerationY = event.values[1];
                double accelerationZ = event.values[2];
                // 计算加速度方向与 Z 轴的夹角，结果为角度
                final float angle = (float) Math.toDegrees(
                        (float) Math.acos(accelerationZ / Math.sqrt(accelerationX * accelerationX
                                + accelerationY * accelerationY + accelerationZ * accelerationZ)));
                // The first reading stays as the baseline until a shake fires, and every later one
                // overwrites secondAngle. A shake is therefore the tilt from the baseline, not from the
                // previous reading. Example: flat (0, 0, 9.8) gives 0°, upright (0, 9.8, 0) gives
                // 90°, and 90 > 20 fires. An all-zero first reading gives a NaN baseline, and
                // nothing fires until resetAngles.
                if (firstAngle == Float.MAX_VALUE) {
                    firstAngle = angle;
                } else {
                    secondAngle = angle;
                }

                // 两次角度相差超过 20 度视为摇一摇
                boolean shakeDetected =
                        firstAngle != Float.MAX_VALUE
                                && secondAngle != Float.MAX_VALUE
                                && Math.abs(secondAngle - firstAngle) > 20.0F;
                // After firing, the next reading is the new baseline, so a held tilt fires once.
                if (shakeDetected) {
                    resetAngles();
                    // Gives a 100 ms buzz as feedback when the vibrator service is available,
                    // before the interaction is dispatched.
                    Vibrator vibrator = (Vibrator) SdkContext.getContext()
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null) {
                        vibrator.vibrate(100);
                    }
                    triggerShake(ShakeViewImpl.this);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // no-op
        }
    }
}
