/*
 * Singleton facade the game calls to show a rewarded video and to receive its outcome. initSDK has
 * to run first: it binds the launching activity, loads the ad list, and unlocks setAdListener,
 * isReady and showAd, which otherwise log and return. showAd picks a random ad and starts
 * WarriorMediaActivity, which reports back through the ad*Callback methods; these forward to the
 * stored AdListener.
 */
package com.talviria.advertisement;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.safedk.android.utils.Logger;

/**
 * 激励视频广告，
 */
public class WarriorRewardedAd {
    private static final String TAG = "WarriorRewardedAd";
    private static WarriorRewardedAd m_Inst = null;
    public static WarriorRewardedAd getInstance() {
        if (m_Inst == null)
            m_Inst = new WarriorRewardedAd();
        return m_Inst;
    }

    /**
     * Logs the call and then starts the activity; a null intent returns without starting anything.
     */
    public static void safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public interface AdListener {
        /**
         * @param isRewarded 广告是否发放奖励
         */
        void onAdReward(boolean isRewarded);

        /**
         * 广告关闭
         */
        void onAdClose();

        /**
         * @param price 价格
         * @param unit 广告名称
         */
        void onAdImpressionRevenue(double price, String unit);

        /**
         * @param err 错误信息
         */
        void onAdFailed(String err);
    }


    /**
     * Activity kept from initSDK that serves as the context and launcher for the ad screen.
     */
    private Activity m_BindActivity;
    private boolean m_IsInited = false;
    private AdListener m_AdListener;

    public void initSDK(Activity act) {
        m_BindActivity = act;
        WarriorRewardedAdData.getInstance().loadLocalConfig();
        m_IsInited = true;
    }

    public void setAdListener(AdListener al) {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法设置监听");
            return;
        }

        m_AdListener = al;
    }

    public boolean isReady() {
        if (!m_IsInited) {
            Log.e(TAG, "未初始化,无法获取广告准备状态");
            return false;
        }

        // Ready means initialized only; the ads are local resources, so nothing has to load first.
        return true;
    }

    public void showAd() {
        if(!m_IsInited) {
            Log.e(TAG, "未初始化,无法展示广告");
            return;
        }

        // Has to come before the launch, because the activity reads getCurrentAdInfo while binding
        // its video.
        WarriorRewardedAdData.getInstance().randomAd();
        Intent intent = new Intent(m_BindActivity, WarriorMediaActivity.class);
        safedk_Activity_startActivity_9d898b58165fa4ba0e12c3900a2b8533(m_BindActivity, intent);
    }

    public void adCloseCallback(){
        m_AdListener.onAdClose();
    }

    public void adRewardCallback(){
        m_AdListener.onAdReward(true);
    }

    public void adImpressionRevenueCallback(){
        WarriorRewardedAdData.RewardedAdInfo adInfo = WarriorRewardedAdData.getInstance().getCurrentAdInfo();
        // Reports the price and name of the ad that randomAd chose, or of the first entry if none
        // was picked.
        m_AdListener.onAdImpressionRevenue(adInfo.price,adInfo.name);
    }

    public void adFailedCallback(String err){
        m_AdListener.onAdFailed(err);
    }
}
