/*
 * Builds a shake ad inside a host container. The constructor creates a ShakeViewImpl for the ad
 * and registers an AdInteractionHandler bound to this ad as the view's listener.
 * handleInteraction, which is package-private, sends a click event carrying the interaction type
 * to the app's tracking URL through EventReporter. It then passes the app to
 * DownloadManager.tryInstall.
 */
package com.norvabex.sspsdk.ad.shake;

import android.view.ViewGroup;

import com.norvabex.sspsdk.download.DownloadManager;

import java.util.HashMap;
import java.util.Map;

import unnamed.AdEvent;
import unnamed.AdInfo;
import unnamed.AppInfo;
import unnamed.EventKey;
import unnamed.EventReporter;
import unnamed.InteractionInfo;

/**
 * 摇一摇广告：在容器中展示摇一摇视图，摇动或点击时上报点击并打开广告的应用
 */
public class ShakeAd {
    private final AdInfo ad;
    private final ShakeView shakeView;

    /**
     * @param timeThreshold 毫秒数，到时后自动销毁；-1 表示不自动销毁
     */
    public ShakeAd(ViewGroup container, AdInfo ad, int timeThreshold) {
        this.ad = ad;
        shakeView = new ShakeViewImpl(container, ad, timeThreshold);
        shakeView.setListener(new AdInteractionHandler(this));
    }

    public ShakeView getShakeView() {
        return shakeView;
    }

    /**
     * Expects the ad to have an AppInfo. EventReporter only queues the report on TaskExecutor, so
     * tryInstall runs without waiting for the request to be sent.
     */
    void handleInteraction(InteractionInfo interactionInfo) {
        AppInfo appInfo = ad.getAppInfo();
        Map<EventKey, Object> baseMap = new HashMap<>();
        baseMap.put(EventKey.KEY_INTERACTION_TYPE, interactionInfo.getType());
        EventReporter.getInstance().report(
                appInfo.getPackageName(),
                appInfo.getTrackingData(),
                AdEvent.AD_EVENT_CLICK,
                baseMap
        );
        DownloadManager.getInstance().tryInstall(appInfo);
    }
}
