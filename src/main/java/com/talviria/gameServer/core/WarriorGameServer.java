/*
 * Holds the game server base URL and builds the full endpoint URLs and request headers that other
 * game-server components use. init picks a base URL from the configured server index, then queues
 * a fetch of dynamic parameters on HttpThread; if that fetch succeeds, the base URL is replaced by
 * the one from the response. The URL getters read m_ServerUrl each time they are called, so URLs
 * built before the fetch finishes point at the index-chosen server, and isRequestDynamicFinish
 * lets callers wait for the fetch. Each stage is reported through recordInitState, with 1 to 7 for
 * progress and negative codes for failures.
 */
package com.talviria.gameServer.core;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.thread.Handler;
import com.talviria.thread.HttpThread;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorGameServer {
    private static final String TAG = "WarriorGameServer";
    private static WarriorGameServer m_Inst = null;

    /**
     * The configured warrior_server_id indexes this array. An empty id selects entry 0, and "1"
     * selects entry 1.
     */
    private String[] m_ServerUrlList = {
            "https://server1.game-host.example",
            "https://server2.game-host.example"
    };
    /**
     * getGameDynamicParam writes this field on the HTTP worker while callers on other threads read
     * it through the getters; volatile makes the replacement visible to those readers.
     */
    private volatile String m_ServerUrl = "https://server1.game-host.example";
    private String m_LoginUrl = "/gameapi/v1/users/login/v2";
    private String m_UploadDataUrl = "/gameapi/v1/data/game";
    private String m_RequestDataUrl = "/gameapi/v1/data/getGameDataByUserId";
    private String m_ClearGameDataUrl = "/gameapi/v1/data/clear";
    private String m_ModifyDiamondDataUrl = "/gameapi/v1/data/gem/add";
    private String m_RedeemCodeUrl = "/gameapi/v1/code/getAward";
    private String m_CostRedeemCodeUrl = "/gameapi/v1/code/costCode";
    private String m_CreateOrderUrl = "/gameapi/v1/payment/createRecharge";
    private String m_VerifyOrderUrl = "/gameapi/v1/payment/android";
    private String m_CostOrderUrl = "/gameapi/v1/payment/cost";
    private String m_ReplenishOrderUrl = "/gameapi/v1/payment/add/v2";
    private String m_RequestMailListUrl = "/gameapi/v1/mail/getUserMail";
    private String m_ChangeMailStateUrl = "/gameapi/v1/mail/changeMailState";
    private String m_GetRechargePointsUrl = "/gameapi/v1/points/user-get";
    private String m_UseRechargePointsUrl = "/gameapi/v1/points/deduct";

    //记录客户端的版本号
    private String m_AppVersion = "1.0.2";

    private boolean m_IsInited = false;
    /**
     * This becomes true when the dynamic-parameter step ends, whether it succeeded, failed or was
     * skipped. A true value therefore says only that m_ServerUrl will not change again, not that
     * it was updated.
     */
    private volatile boolean m_IsRequestDynamicParams = false;

    public static WarriorGameServer getInstance() {
        if(m_Inst == null){
            m_Inst = new WarriorGameServer();
        }
        return m_Inst;
    }

    /**
     * The base URL is set from the index before the fetch is queued. A later successful fetch can
     * overwrite it, but the index choice is never applied after the fetch.
     */
    public void init(){
        if(m_IsInited){
            Log.e(TAG, "重复初始化");
            return;
        }
        m_IsInited = true;

        String serverId = "";
        WarriorGame.getInstance().recordInitState("WarriorGameServer",1);
        serverId = WarriorGame.getInstance().getGameConfig("warrior_server_id");
        // For example, an empty id keeps server 1 (index 0), while an id of "1" is parsed to 1 and
        // selects m_ServerUrlList[1].
        if(serverId.equals("")){
            //说明是1服
            m_ServerUrl = m_ServerUrlList[0];
        }else{
            int id = Integer.parseInt(serverId);
            m_ServerUrl = m_ServerUrlList[id];
        }

        WarriorGame.getInstance().recordInitState("WarriorGameServer",2);
        // This is called last, so the queued fetch always starts from the index-chosen URL and can
        // only replace it.
        requestGameDynamicParam();
    }

    //获取动态参数是否已经完成
    public boolean isRequestDynamicFinish(){
        return m_IsRequestDynamicParams;
    }

    //请求游戏动态参数
    private void requestGameDynamicParam(){
        HttpThread.getInstance().addHandler(new Handler() {
            @Override
            public void action() {
                getGameDynamicParam();
            }
        });
    }

    public String getServerUrl(){
        return m_ServerUrl;
    }

    public String getAppVersion(){
        return m_AppVersion;
    }

    public String getLoginUrl(){
        return m_ServerUrl + m_LoginUrl;
    }

    public String getNewLoginUrl(){
        return m_ServerUrl+"/gameapi/v1/users/login/new";
    }

    public String getBindAccountUrl(){
        return m_ServerUrl+"/gameapi/v1/users/bind";
    }

    public String getUploadGameDataUrl(){
        return m_ServerUrl + m_UploadDataUrl;
    }

    /**
     * The uuid and app id are read at the moment of the call and appended without encoding. A URL
     * built before login carries whatever uuid the login component held at that time.
     */
    public String getRequestGameDataUrl(){
        return m_ServerUrl + m_RequestDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid() +
                "&appId=" + WarriorGame.getInstance().getGameConfig("warrior_server_app_id");
    }

    public String getClearGameDataUrl(){
        return m_ServerUrl + m_ClearGameDataUrl + "?uuid=" + WarriorGameServerLogin.getInstance().getUuid();
    }

    /**
     * The URL ends with "?gem=" so the caller appends the amount, for example appending 50 gives
     * ".../gameapi/v1/data/gem/add?gem=50".
     */
    public String getModifyDiamondUrl(){
        return m_ServerUrl + m_ModifyDiamondDataUrl + "?gem=";
    }

    public String getRedeemCodeRewardUrl(){
        return m_ServerUrl + m_RedeemCodeUrl;
    }

    public String getCostRedeemCodeUrl(){
        return m_ServerUrl + m_CostRedeemCodeUrl;
    }


    public String getCreateOrderUrl(){
        return m_ServerUrl + m_CreateOrderUrl;
    }

    public String getVerifyOrderUrl(){
        return m_ServerUrl + m_VerifyOrderUrl;
    }

    public String getCostOrderUrl(){
        return m_ServerUrl + m_CostOrderUrl;
    }

    public String getReplenishOrderUrl(){
        return m_ServerUrl + m_ReplenishOrderUrl;
    }

    public String getRequestMailListUrl(){
        return m_ServerUrl + m_RequestMailListUrl;
    }

    public String getChangeMailStateUrl(){
        return m_ServerUrl + m_ChangeMailStateUrl;
    }

    public String getRechargePointsUrl(){
        return m_ServerUrl + m_GetRechargePointsUrl;
    }

    public String useRechargePointsUrl(){
        return m_ServerUrl + m_UseRechargePointsUrl;
    }

    /**
     * A new map is built on every call, so callers may add to it freely. The token header is added
     * only when isNeedToken is true and comes from the login component at call time.
     */
    public Map<String,String> getHeaders(boolean isNeedToken){
        Map<String,String> header = new HashMap<String,String>();
        header.put("Content-Type", "application/json");
        header.put("X-WRE-APP-ID", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        header.put("X-WRE-APP-NAME", WarriorGame.getInstance().getGameConfig("warrior_server_app_name"));
        header.put("X-WRE-VERSION", getAppVersion());
        header.put("X-WRE-CHANNEL", WarriorGame.getInstance().getGameConfig("warrior_server_app_channel"));
        if(isNeedToken){
            header.put("X-WRE-TOKEN", WarriorGameServerLogin.getInstance().getToken());
        }
        return header;
    }

    //等同GET方式
    private void getGameDynamicParam(){
        WarriorGame.getInstance().recordInitState("WarriorGameServer",3);
        String server = WarriorGame.getInstance().getGameConfig("warrior_server_whitelist_url");
        // When no whitelist URL is configured, the network request is skipped and the step is
        // marked finished at once, so the index-chosen base URL stays in effect.
        if("".equals(server)){
            if (WarriorGame.getInstance().getDebugMode()){
                Log.e(TAG, "warrior_server_whitelist_url is null" );
            }
            m_IsRequestDynamicParams = true;
            return;
        }

        WarriorGame.getInstance().recordInitState("WarriorGameServer",4);
        try{
            URL realUrl = new URL(server);
            // 打开和URL之间的连接
            HttpsURLConnection connection = (HttpsURLConnection) realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestMethod("GET");
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");

            // 设置连接主机超时（单位：毫秒）
            connection.setConnectTimeout(6000);
            // 设置从主机读取数据超时（单位：毫秒）
            connection.setReadTimeout(6000);
            // 建立实际的连接
            connection.connect();
            // A non-200 status records -2. Connection and read failures fall to the outer catch
            // and record -3. In both cases the current base URL is kept.
            if (connection.getResponseCode() == 200) {
                WarriorGame.getInstance().recordInitState("WarriorGameServer",5);
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                StringBuffer buffer = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                reader.close();
                String result = "";
                // A parse failure records -1 and leaves m_ServerUrl as it was. result is still
                // empty at that point, so the error log shows only the exception message.
                try{
                    WarriorGame.getInstance().recordInitState("WarriorGameServer",6);
                    JSONObject jsStr = JSON.parseObject(buffer.toString());
                    JSONObject objData = jsStr.getJSONObject("data");
                    WarriorGameServerDynamicParamResult dynamicParam = new WarriorGameServerDynamicParamResult(JSON.toJSONString(objData));
                    // The base URL is replaced with whatever the parsed response provides, before
                    // state 7 is recorded, so a failure after this line still keeps the new URL.
                    m_ServerUrl = dynamicParam.getGameServerUrl();
                    WarriorGame.getInstance().recordInitState("WarriorGameServer",7);
                    result = JSON.toJSONString(objData);
                    Log.d(TAG, "GetGameDynamicParam result : "+ result + "   m_ServerUrl:"+m_ServerUrl);
                }catch (Exception e){
                    Log.e(TAG,"无法解析json数据("+e.getMessage()+") -> "+result);
                    WarriorGame.getInstance().recordInitState("WarriorGameServer",-1);
                }
            }else{
                Log.d(TAG, "访问url报错 : "+ connection.getResponseCode());
                WarriorGame.getInstance().recordInitState("WarriorGameServer",-2);
            }
        }catch (Exception e){
            Log.e(TAG, "GetGameDynamicParam 访问url报错:" + e.toString());
            WarriorGame.getInstance().recordInitState("WarriorGameServer",-3);
        }
        // This is reached on every path after the early return, including all the failure paths,
        // so code polling isRequestDynamicFinish stops waiting even when no update happened.
        m_IsRequestDynamicParams = true;
    }
}
