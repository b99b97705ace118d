/*
 * Takes the data URI of the launching intent at init, and of each later intent, and passes a
 * non-empty code query value on to WarriorRewardLink.
 */
package com.talviria.deepLink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.talviria.deepLink.rewardLink.WarriorRewardLink;

/**
 * Reads the link that opened the app, e.g. wxwgp://reward?code=WELCOME100, and hands its reward
 * code on.
 */
public class WarriorDeepLink {
    private static final String TAG = "WarriorDeepLink";
    private static WarriorDeepLink m_Inst = null;

    public static WarriorDeepLink getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorDeepLink();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        onNewIntent(act.getIntent());
    }

    public void onNewIntent(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        // Opaque URIs such as mailto:x have no query part, and getQueryParameter throws on them,
        // so they are skipped.
        if (link == null || link.isOpaque()) {
            return;
        }
        Log.d(TAG, "deep link : " + link);
        String code = link.getQueryParameter("code");
        // A link without code, or with an empty code=, changes nothing.
        if (code != null && !code.equals("")) {
            WarriorRewardLink.getInstance().setRewardCode(code);
        }
    }
}
