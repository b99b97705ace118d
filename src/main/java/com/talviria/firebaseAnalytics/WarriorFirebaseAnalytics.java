/*
 * Holds the Firebase Analytics client once init runs, and forwards named events with their Bundle
 * of parameters to it.
 */
package com.talviria.firebaseAnalytics;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics; events before init (behind "firebase_analytics_enable") are dropped.
 */
public class WarriorFirebaseAnalytics {
    private static WarriorFirebaseAnalytics m_Inst = null;

    /**
     * event tests this for null, so no call reaches Firebase until init has set it.
     */
    private FirebaseAnalytics m_FirebaseAnalytics = null;

    public static WarriorFirebaseAnalytics getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorFirebaseAnalytics();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(act);
    }

    public void event(String eventName, Bundle params) {
        if (m_FirebaseAnalytics != null) {
            m_FirebaseAnalytics.logEvent(eventName, params);
        }
    }
}
