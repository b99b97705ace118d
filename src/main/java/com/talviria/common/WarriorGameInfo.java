package com.talviria.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Random;

/**
 * Game and player facts that outlive a launch, kept in the app's SharedPreferences, and the play
 * time of this launch. Durations are in seconds and count only while the activity is resumed.
 */
public class WarriorGameInfo {
    private static final String TAG = "WarriorGameInfo";
    private static WarriorGameInfo m_Inst = null;

    private Activity m_BindAct = null;
    private SharedPreferences m_Prefs = null;
    private long m_LaunchTime = 0;
    //本次前台开始的时间，0表示不在前台
    private long m_ResumeTime = 0;

    public static WarriorGameInfo getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameInfo();
        }
        return m_Inst;
    }

    public void init(Activity act) {
        m_BindAct = act;
        m_Prefs = act.getSharedPreferences("WarriorGameInfo", Context.MODE_PRIVATE);
        m_LaunchTime = SystemClock.elapsedRealtime();
        m_ResumeTime = m_LaunchTime;
        // The tag is drawn once, at the first start, and kept.
        if (!m_Prefs.contains("user_tag")) {
            m_Prefs.edit().putInt("user_tag", new Random().nextInt(100)).apply();
        }
    }

    public String getVersion() {
        try {
            return m_BindAct.getPackageManager().getPackageInfo(m_BindAct.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return "";
        }
    }

    public void onPause() {
        if (m_Prefs == null || m_ResumeTime == 0) {
            return;
        }
        long played = (SystemClock.elapsedRealtime() - m_ResumeTime) / 1000;
        m_Prefs.edit().putLong("lifetime_duration", m_Prefs.getLong("lifetime_duration", 0) + played).apply();
        m_ResumeTime = 0;
    }

    public void onResume() {
        if (m_Prefs != null && m_ResumeTime == 0) {
            m_ResumeTime = SystemClock.elapsedRealtime();
        }
    }

    public void onDestroy() {
        onPause();
    }

    public void setCreateRoleTimeStamp(long time) {
        m_Prefs.edit().putLong("create_role_time", time).apply();
    }

    /**
     * Seconds since the epoch, or 0 before a role was created.
     */
    public long getCreateRoleTimeStamp() {
        return m_Prefs.getLong("create_role_time", 0);
    }

    public String getFirstPurchaseRecord() {
        return m_Prefs.getString("first_purchase", "");
    }

    public void setFirstPurchaseRecord(String record) {
        m_Prefs.edit().putString("first_purchase", record).apply();
    }

    public int getUserTag() {
        return m_Prefs.getInt("user_tag", 0);
    }

    /**
     * Play time over all launches, this one included.
     */
    public long getLifetimeDurationWithSec() {
        long current = m_ResumeTime == 0 ? 0 : (SystemClock.elapsedRealtime() - m_ResumeTime) / 1000;
        return m_Prefs.getLong("lifetime_duration", 0) + current;
    }

    /**
     * Seconds since this launch.
     */
    public long getLaunchDurationTime() {
        return (SystemClock.elapsedRealtime() - m_LaunchTime) / 1000;
    }
}
