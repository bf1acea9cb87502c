// Stand-in for the ad service's SDK (not the real one): each load answers later on the main looper
// with onAdLoaded, so a listener set after loadAd still hears it; show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Always reports success here and ignores the request; the SDK may call onAdFailedToLoad
     * instead.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public void show() {
    }
}
