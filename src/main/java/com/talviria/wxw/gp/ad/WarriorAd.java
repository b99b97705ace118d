/*
 * Starts the rewarded-ad SDK for the given activity; nothing else is set up here.
 */
package com.talviria.wxw.gp.ad;

import android.app.Activity;

import com.talviria.advertisement.WarriorRewardedAd;

/**
 * Starts the game's ads.
 */
public class WarriorAd {

    public static void initTpAdSdk(Activity activity) {
        WarriorRewardedAd.getInstance().initSDK(activity);
    }
}
