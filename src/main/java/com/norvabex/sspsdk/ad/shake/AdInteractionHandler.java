/*
 * ShakeListener that keeps the ShakeAd which created it and its view.
 */
package com.norvabex.sspsdk.ad.shake;

/**
 * 摇一摇的监听者，持有所属的 ShakeAd
 */
class AdInteractionHandler implements ShakeListener {
    final ShakeAd owner;

    AdInteractionHandler(ShakeAd owner) {
        this.owner = owner;
    }
}
