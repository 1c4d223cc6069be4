package com.BrabeVel.music;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: no ads are loaded or shown. The screen calls it where it would
 * place its banner, and the banner's layout stays empty.
 */
final class AdManager {
    private AdManager() {}

    static void loadBannerAd(Activity activity, LinearLayout adLayout) {}

    static void resetAds() {}
}
