/*
 * Wraps one AppLovin MAX rewarded ad unit, keeps an ad loaded, shows it on request and reports
 * each stage to several analytics services. getInstance builds the wrapper, registers it as the
 * SDK listener and starts the first load. showAd plays the ad only when one is ready. The SDK
 * callbacks then track the reward flag, retry failed loads and request the next ad. The revenue
 * callback stores the latest revenue and network name, which onAdHidden later reports, so that
 * value always comes from the most recent revenue callback (0.0 before the first).
 */
package com.talviria.mediationad;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.feedback.WarriorFeedbackTools;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorTPRewardedAd implements MaxRewardedAdListener{

    private static final String TAG = "WarriorTPRewardedAd";
    /**
     * Retries after the first failure, so one load cycle makes at most 6 attempts before state 6
     * is reported.
     */
    private static final int RETRY_LOAD_MAX_COUNT = 5;//重试次数

    public interface RewardedAdListener{
        void onAdDisplayFailed(String error);//播放失败
        void onAdHidden(boolean isReward);//播放结束
    }

    private Activity m_BindAct;//绑定activity
    private MaxRewardedAd m_RewardedAd;//聚合sdk视频广告
    private RewardedAdListener m_RewardedAdListener;//监听器
    /**
     * Set only by onUserRewarded and cleared in showAd and onAdHidden, so it covers a single
     * playback.
     */
    private boolean m_IsReward = false;//是否获得奖励
    /**
     * Guards loadAd against starting a second load while one is pending; the load callbacks clear
     * it.
     */
    private boolean m_IsLoadingAd = false;//是否正在加载广告
    private int m_RetryLoadCount = 0;//失败后重试计数
    /**
     * Changed only when showAd actually starts an ad, so the display and completion events carry
     * that call's position.
     */
    private String m_CurrentAdPos = "0";//当前广告位置，完成广告播放出现时有用
    private String m_CurrentAdSceneId = "0";//当前场景id，完成广告播放出现时有用
    /**
     * Overwritten by each revenue callback and read in onAdHidden for the completion, LTV and
     * Firebase total events.
     */
    private Double m_AdRevenue = 0.0;//广告收益
    private String m_AdNetworkName = "";//广告网络

    //获取对象
    public static WarriorTPRewardedAd getInstance(Activity act, String adId, RewardedAdListener rewardedAdListener){
        // Each call builds a new object with its own MaxRewardedAd binding, and the first load
        // starts before it is returned.
        WarriorTPRewardedAd instance = new WarriorTPRewardedAd();
        instance.m_BindAct = act;//绑定activity
        instance.m_RewardedAd = MaxRewardedAd.getInstance(adId, act);//聚合sdk视频广告
        instance.m_RewardedAdListener = rewardedAdListener;//赋值监听器
        instance.m_RewardedAd.setListener(instance);//赋值局部对象监听器
        instance.m_RewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd maxAd) {
                double adRevenueDouble = maxAd.getRevenue();//获取收益.美元
                String countryCode = AppLovinSdk.getInstance(instance.m_BindAct).getConfiguration().getCountryCode();//国家码，如CN，US
                instance.m_AdNetworkName = maxAd.getNetworkName();//广告网络交易商
                // The country code goes with the raw revenue to WarriorLtvAndEcpm; the numeric
                // result is kept, and a formatted string is built for the immediate Firebase and
                // Adjust reports.
                instance.m_AdRevenue = WarriorLtvAndEcpm.getInstance().getEcpmToDouble(adRevenueDouble, countryCode);
                String adRevenueCurrencyFormat = WarriorLtvAndEcpm.getInstance().getEcpm(adRevenueDouble, countryCode);//收益格式化后
                instance.event2Firebase(maxAd.getAdUnitId(), maxAd.getNetworkName(), adRevenueCurrencyFormat);
                instance.event2Adjust(adRevenueCurrencyFormat, countryCode, maxAd.getAdUnitId(), maxAd.getNetworkName());
            }
        });
        instance.loadAd();//加载视频
        return instance;
    }

    private void event2Adjust(String ecpm, String countryCode, String networkPlacement, String networkName){
        // The formatted ecpm string is parsed here, so it must be a plain number or parseDouble
        // throws NumberFormatException.
        WarriorAdjust.getInstance().trackAdRevenue(Double.parseDouble(ecpm), networkName, networkPlacement);
    }

    private void event2Firebase(String adId, String networkName, String ecpm){
        double revenue = Double.parseDouble(ecpm);
        Bundle adRevenueParams = new Bundle();
        adRevenueParams.putDouble("value", revenue);
        adRevenueParams.putString("currency", "USD");
        adRevenueParams.putString("ad_platform", "Applovin");
        adRevenueParams.putString("ad_source", networkName);
        adRevenueParams.putString("ad_format", "REWARDED");//广告类型
        adRevenueParams.putString("ad_unit_name",adId);//广告id号
        // Both events share one Bundle, so they carry identical value, currency and source fields.
        WarriorFirebaseAnalytics.getInstance().event("ad_impression", adRevenueParams);//触发广告展示时间，触发后firebase归因上报：ad_impression
        WarriorFirebaseAnalytics.getInstance().event("Ad_Impression_Revenue", adRevenueParams);//广告展示收益事件，触发后事件：Ad_Impression_Revenue
    }

    private void event2FirebaseTotal(){
        //广告累加收益
        double ecpm = m_AdRevenue;
        // Hands the latest revenue to WarriorGameInfo and reads back the stored total, so small
        // impressions are reported together rather than one by one.
        WarriorGameInfo.getInstance().addFirebaseTotalRevenue(ecpm);
        double totalFirebaseEventRevenue = WarriorGameInfo.getInstance().getAdTotalFirebaseEventRevenue();
        // A stored total of 0.012 is sent and then cleared; 0.008 is left stored until later views
        // raise it to at least 0.01.
        if(totalFirebaseEventRevenue >= 0.01f){

            //Firebase论证事件，触发事件：Total_Ads_Revenue
            Bundle totalAdsRevenueTracking = new Bundle();
            totalAdsRevenueTracking.putDouble("value", totalFirebaseEventRevenue);
            totalAdsRevenueTracking.putString("currency", "USD");
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", totalAdsRevenueTracking);
            WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue_AND", totalAdsRevenueTracking);
            // Cleared only after both events are sent, so the next batch starts from the value
            // WarriorGameInfo keeps after clearing.
            WarriorGameInfo.getInstance().clearFirebaseTotalRevenue();//清除firebase统计数据

            if(WarriorGame.getInstance().getDebugMode()){
                Log.e(TAG, "Total_Ads_Revenue 事件:" + totalAdsRevenueTracking.toString());
            }

        }
    }

    private void event2TAUserProperty(){
        try {
            //总共看几次视频
            JSONObject total_ad_time_jo = new JSONObject();
            // Sent with the "add" operation and a value of 1, once for each rewarded completion.
            total_ad_time_jo.put("total_ad_time", 1);//总次数累加
            WarriorThinkingAnalytics.getInstance().setUserProperties("add", total_ad_time_jo);

            //初次（首次）看视频时间
            JSONObject first_ad_time_jo = new JSONObject();
            // Timestamp formatted in the GMT+8:00 zone and sent with "setOnce"; a JSONException
            // skips the rest of the method and only logs.
            first_ad_time_jo.put("first_ad_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
            WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", first_ad_time_jo);
        }catch(JSONException e){
            Log.e(TAG, e.getMessage());
        }
    }

    private void event2WarriorAnalytics(String ad_pos, String sceneId, int state, double revenue, String networkName){
        // When this config equals "1", only state 3 (full view) is reported and all other states
        // are dropped; otherwise every state is sent.
        if(WarriorGame.getInstance().getGameConfig("warrior_thinking_ad_view_cut").equals("1")) {
            if (state == 3) {//视频完整展示后统计
                Map<String, Object> args = new HashMap<String, Object>();
                args.put("ad_pos", ad_pos);
                args.put("state", state);//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败 8.未得到奖励 or sdk回调播放广告关闭
                args.put("revenue", revenue);
                args.put("sceneId", sceneId);
                args.put("network_name", networkName);
                WarriorAnalytics.getInstance().event("ad_view", args);
            }
        }else{
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("ad_pos", ad_pos);
            args.put("state", state);//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败 8.未得到奖励 or sdk回调播放广告关闭
            args.put("revenue", revenue);
            args.put("sceneId", sceneId);
            args.put("network_name", networkName);
            WarriorAnalytics.getInstance().event("ad_view", args);
        }
    }

    private void eventLtv(){
        //服务器ltv事件上报
        double ecpm = m_AdRevenue;
        WarriorGameInfo.getInstance().addAdTotalRevenue(ecpm);
        WarriorGameInfo.getInstance().addAdTotalNum(1);
        int adNum = WarriorGameInfo.getInstance().getAdTotalNum();
        double totalRevenue = WarriorGameInfo.getInstance().getAdTotalRevenue();
        // Lifetime in seconds, so the stored role creation time is subtracted as a seconds
        // timestamp.
        long _lifeTime = System.currentTimeMillis()/1000 - WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
        // WarriorGame returns the event names matched by lifetime, total revenue and view count;
        // the loop below sends only the new ones.
        List<String> ltvEvents = WarriorGame.getInstance().getLtvEvent(_lifeTime, totalRevenue, adNum);
        String ltvRecord = WarriorGameInfo.getInstance().getLtvEventRecord();
        if(WarriorGame.getInstance().getDebugMode()){
            Log.e(TAG, "_lifeTime : " + _lifeTime);
            Log.e(TAG, "ltvEvents:" + ltvEvents);
            Log.e(TAG, "ltvRecord: " + ltvRecord);
        }
        // The record is a comma-separated list of names already sent; with record "a,b" and events
        // [b, c] only c is sent and recorded.
        String[] record = ltvRecord.split(",");
        for(int i = 0; i < ltvEvents.size(); i++){
            boolean isHave = false;
            for(int j = 0; j < record.length; j++){
                if(ltvEvents.get(i).equals(record[j])){
                    isHave = true;
                    break;
                }
            }
            if(isHave == false){
                WarriorGameInfo.getInstance().insertLtvEvent(ltvEvents.get(i));
                Bundle totalAdsRevenueTracking = new Bundle();
                totalAdsRevenueTracking.putDouble("value", totalRevenue);
                totalAdsRevenueTracking.putString("currency", "USD");
                WarriorFirebaseAnalytics.getInstance().event(ltvEvents.get(i), totalAdsRevenueTracking);
                AdjustEvent adjustEvent = WarriorAdjust.getInstance().getAdjustEvent(ltvEvents.get(i));//Ltv触发Adjust事件
                // Firebase gets every new event, but Adjust only gets those that WarriorAdjust
                // maps to an AdjustEvent; unmapped names are skipped there.
                if(adjustEvent != null) {
                    adjustEvent.setRevenue(totalRevenue, "USD");
                    Adjust.trackEvent(adjustEvent);
                }
            }
        }
    }



    private void loadAd(){
        // A second call while a load is pending does nothing, so at most one request is
        // outstanding.
        if(m_IsLoadingAd == true) {
            return;
        }
        m_IsLoadingAd = true;//加载中
        m_RewardedAd.loadAd();
    }






    @Override
    public void onAdLoaded(final MaxAd ad) {
        // A successful load ends the pending state and resets the retry count, giving the next
        // failure cycle its full number of retries.
        m_IsLoadingAd = false;//广告加载完成
        m_RetryLoadCount = 0;//重试计数归0
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        Log.e(TAG, "\u5e7f\u544a\u52a0\u8f7d\u5931\u8d25\uff1a" + error.getMessage());
        event2WarriorAnalytics("0", "0", 5, 0.0, "");//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败
        // Cleared before the retry; otherwise the loadAd call below would return early and nothing
        // would be reloaded.
        m_IsLoadingAd = false;//加载失败，flag设置回false
        // Count 0 through 4 retries at once; on the failure after the fifth retry the count is 5,
        // so state 6 is reported instead.
        if (m_RetryLoadCount < RETRY_LOAD_MAX_COUNT) {
            m_RetryLoadCount++;//加载失败，基数加一
            loadAd();//重新加载
        } else {
            // Reset so that a later loadAd from showAd or a closed ad starts a fresh cycle of
            // retries.
            m_RetryLoadCount = 0;//重试次数用完，置0，避免下次无法加载
            event2WarriorAnalytics("0", "0", 6, 0.0, "");//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 2, 0.0, "");//展示
    }

    @Override
    public void onAdClicked(final MaxAd ad) {

    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        // True only if onUserRewarded came between showAd and this close; completion, user
        // property, LTV and Firebase total events are sent only in that case.
        if(m_IsReward == true) {
            event2WarriorAnalytics(m_CurrentAdPos, m_CurrentAdSceneId, 3, m_AdRevenue, m_AdNetworkName);
            event2TAUserProperty();
            eventLtv();
            event2FirebaseTotal();
        }else{
            event2WarriorAnalytics("0", "0", 8, 0.0, "");//获得奖励不够时，广告没看完
        }

        // The caller gets the reward result before the flag is reset below.
        m_RewardedAdListener.onAdHidden(m_IsReward);//奖励
        m_IsReward = false;//重置。此flag是为了事件流上报时，区分sdk回调关闭还是获得奖励时关闭
        //事件流广告字段收集上报
        String creativeId = ad.getCreativeId();
        WarriorFeedbackTools.getInstance().setLastAdInfo(ad.getAdUnitId(),ad.getFormat().toString(),ad.getNetworkName(),ad.getNetworkPlacement(),ad.getPlacement(),creativeId != null ? creativeId : "");

        // Requests the next ad so that a later showAd can find one ready.
        loadAd();//调用完，继续重新加载下一个
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        Log.e(TAG, "\u5e7f\u544a\u5c55\u793a\u5931\u8d25\uff1a" + error.getMessage());
        // The caller hears of the failure first; the state 7 event and a fresh load follow.
        m_RewardedAdListener.onAdDisplayFailed(error.getMessage());
        event2WarriorAnalytics("0", "0", 7, 0.0, "");//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败
        loadAd();
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        // The reward callback fires before onAdHidden, which reads this flag to choose between
        // state 3 and state 8.
        m_IsReward = true;
    }

    public boolean showAd(String ad_pos, String sceneId){
        // Clears any leftover reward so this call's outcome is judged only by callbacks that
        // follow it.
        m_IsReward = false;
        event2WarriorAnalytics(ad_pos, sceneId, 1, 0.0, "");//点击
        // Only a ready ad is shown; position and scene are stored just before showing so the
        // display and completion events use them.
        if(m_RewardedAd.isReady()) {
            m_CurrentAdPos = ad_pos;
            m_CurrentAdSceneId = sceneId;
            m_RewardedAd.showAd();
            return true;
        }else{
            event2WarriorAnalytics(ad_pos, sceneId, 4, 0.0, "");//1.点击播放 2.广告展示 3.完整观看 4.无广告 5.加载失败 6.超过最大失败次数 7.展示失败
            // No ad is ready, so state 4 is reported and a load is requested; loadAd returns early
            // if a load is already pending.
            loadAd();
            return false;
        }

    }

}
