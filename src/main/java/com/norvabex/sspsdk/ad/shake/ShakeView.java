package com.norvabex.sspsdk.ad.shake;

/**
 * The shake ad's view as the host app drives it: start and stop the sensors with its own
 * lifecycle, and destroy it when done.
 */
public interface ShakeView {
    void setListener(ShakeListener listener);

    void destroy();

    void startSensors();

    void stopSensors();
}
