package com.norvabex.sspsdk.ad.shake;

/**
 * Listens to a ShakeView; ShakeViewImpl hands its shakes and clicks to AdInteractionHandler's owner.
 */
public interface ShakeListener {
}
