/*
 * Holds the SDK's application context for static lookups, and turns activity start and stop
 * callbacks into a foreground or background signal for registered StateListeners. getContext
 * returns null until init has run. init casts the application context to Application to register
 * the lifecycle callbacks.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's start: the host app calls init before anything else. It keeps the application context
 * and tells the state listeners when the app goes to the background or comes back.
 */
public class SdkContext {
    private static volatile Context context;
    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        SdkContext.context = context.getApplicationContext();
        ((Application) SdkContext.context).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    /**
                     * 已启动的 Activity 数量，为 0 时应用在后台
                     */
                    private int startedCount = 0;

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // Post-increment, so only the start that moves the count from 0 to 1
                        // reports foreground. Two activities starting in a row report once.
                        if (startedCount++ == 0) {
                            notifyStateChanged(Boolean.FALSE);
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // Pre-decrement, so the stop that takes the count from 1 to 0 reports
                        // background. When one activity replaces another, the new one starts
                        // before the old one stops, so the count never reaches 0 and nothing is
                        // reported.
                        if (--startedCount == 0) {
                            notifyStateChanged(Boolean.TRUE);
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    public static Context getContext() {
        return context;
    }

    public static void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Runs on the thread of the lifecycle callback, the main thread, calling each listener in
     * registration order.
     */
    private static void notifyStateChanged(Boolean background) {
        for (StateListener listener : stateListeners) {
            listener.onStateChanged(background);
        }
    }
}
