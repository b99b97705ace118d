/*
 * Supplies per-country eCPM defaults and lifetime-value event thresholds that are used to value ad
 * revenue. init loads the bundled ecpm_config.json on the caller's thread. A background thread
 * then asks a fixed endpoint for a config URL, and a second thread downloads that config. Every
 * source goes through parseConfigWithString, which merges into three shared maps under the
 * object's lock. getEcpm and getEcpmToDouble substitute a country default when reported revenue is
 * not positive, and getLtvEvent picks the events whose time window and threshold are met, while
 * network progress is reported through recordInitState codes.
 */
package com.talviria.ltv;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public class WarriorLtvAndEcpm {     
    private static final String TAG         = "WarriorAdEcpm";
    /**
     * Lazily created shared instance, so its maps are shared by all callers.
     */
    private static WarriorLtvAndEcpm m_Inst = null;

    /**
     * Endpoint that returns the real config URL; init appends the query string, and the m_IsInited
     * guard keeps it from being appended twice.
     */
    private String              m_OverseaConfigUrl  = "https://config.example/ServerLink/server/getUrl4codeAndType";
    /**
     * Maps a country code, or "Other", to the default eCPM used when a reported price is not
     * positive.
     */
    private  Map<String, Double> m_EcpmConfig; 
    /**
     * Maps an event name to its settings: "time" as a Long count of hours, and country codes or
     * "Other" as Double revenue thresholds.
     */
    private  Map<String, Map<String, Object>> m_LtvConfig;
    /**
     * Maps an event name to the minimum count that can also qualify the event in getLtvEvent.
     */
    private  Map<String, Integer> m_LtvNumConfig; 
    
    private Context             m_Context               = null;
    /**
     * Set once at the start of init and never cleared; while it is false, the getters return null
     * or "0".
     */
    private boolean             m_IsInited              = false;
    
    public  static WarriorLtvAndEcpm getInstance() {
        if(m_Inst == null) {
            m_Inst = new WarriorLtvAndEcpm();
        }
        return m_Inst;
    }
    
    // Synchronized with the readers below, since the server config is parsed on another thread.
    private synchronized void parseConfigWithString(String rets) {
        try {
            JSONObject json = JSON.parseObject(rets);
            if (json.containsKey("ecpmByCountryAndroidValue")) {
                JSONObject jsonData = json.getJSONObject("ecpmByCountryAndroidValue");
                for (Map.Entry<String, Object> entry : jsonData.entrySet()) {
                    String _price = entry.getValue().toString();
                    // Accepts only numbers written with a decimal point, or a bare 0: "1.25",
                    // "0.5" and "0.0" pass. An integral JSON value such as 5, whose text is "5",
                    // is skipped, and so are exponent forms.
                    String pattern = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                    Pattern r = Pattern.compile(pattern);
                    if (r.matcher(_price).find()) {
                        // put merges, so a later source overwrites the countries it names and
                        // keeps the rest from the earlier one.
                        m_EcpmConfig.put(entry.getKey(), Double.parseDouble(_price));
                    }
                }
            }

            if (json.containsKey("ltvEventCfg")) {
                JSONObject ltvEventCfg = json.getJSONObject("ltvEventCfg");
                for (Map.Entry<String, Object> entry : ltvEventCfg.entrySet()) {
                    Map<String, Object> innerMap = new HashMap<>();
                    JSONObject jsonObject = ltvEventCfg.getJSONObject(entry.getKey());
                    for (Map.Entry<String, Object> innerEntry : jsonObject.entrySet()) {
                        String _price = innerEntry.getValue().toString();
                        if (innerEntry.getKey().equals("time")) {
                            // The window must be an integer number of hours; any other text throws
                            // and ends this parse, and entries stored before it stay.
                            innerMap.put(innerEntry.getKey(), Long.parseLong(_price));
                        }else {
                            String pattern = "^-?([1-9]\\d*\\.\\d*|0\\.\\d*[1-9]\\d*|0?\\.0+|0)$";
                            Pattern r = Pattern.compile(pattern);
                            if (r.matcher(_price).find()) {
                                innerMap.put(innerEntry.getKey(), Double.parseDouble(_price));
                            }
                        }
                    }
                    // Each event's inner map is replaced whole, so a later source drops any
                    // thresholds it does not repeat for that event.
                    m_LtvConfig.put(entry.getKey(), innerMap);
                }
            }

            if (json.containsKey("ltvNumEventCfg")) {
                JSONObject ltvNumEventCfg = json.getJSONObject("ltvNumEventCfg");
                for (Map.Entry<String, Object> entry : ltvNumEventCfg.entrySet()) {
                    // Counts must be integers; a fractional value throws here and ends the parse.
                    m_LtvNumConfig.put(entry.getKey(), Integer.parseInt(entry.getValue().toString()));
                }
            }

            if(WarriorGame.getInstance().getDebugMode()) {
                Log.e(TAG, "ecpm -> " + m_EcpmConfig.toString());
                Log.e(TAG, "ltv -> " + m_LtvConfig.toString());
            }
        } catch (Exception ex) {
            // The maps are updated as parsing goes, so a failure partway through leaves this
            // source's earlier entries applied.
            Log.e(TAG,"无法解析json数据(" + ex.getMessage() + ") -> " + rets );
            return;
        }
    }
    
    /**
     * Runs synchronously in init, so defaults exist before either network request. Lines are
     * joined without separators, which JSON tolerates between tokens.
     */
    private  void   readDefaultEcpmConfig() {
        String line;
        StringBuilder ret = new StringBuilder();
        try {
            AssetManager asset = m_Context.getAssets();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(asset.open("ecpm_config.json")));
            while ((line = bufReader.readLine()) != null) {
                ret.append(line);
            }
            bufReader.close();
            parseConfigWithString(ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,String.valueOf(e.getMessage()));
        }
    }
    
    /**
     * Runs on the thread started by init, since Android forbids network calls on the main thread;
     * the 6 s timeouts bound how long each step can hang.
     */
    private  void   requestConfigUrl() {
        // Progress codes for this step: 1 started, 2 HTTP 200, 3 body code 200, and -1, -2 and -3
        // for a bad body code, a bad HTTP status and an exception.
        WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",1);
        try {
            URL myUrl = new URL(m_OverseaConfigUrl);
            HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();
            if(conn.getResponseCode() == 200) {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",2);
                InputStream is = conn.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                final StringBuffer ret = new StringBuffer();
                String line;

                while ((line = bufReader.readLine()) != null) {
                    ret.append(line);
                }
                bufReader.close();
                JSONObject json = JSON.parseObject(ret.toString());
                // A missing "code", or one that is not an Integer, throws and is recorded as -3.
                if(((Integer) json.get("code")).intValue() == 200) {
                    WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",3);
                    // "data" holds the config URL, which is fetched on its own thread so this one
                    // can finish.
                    final String _configUrl = (String) json.get("data");
                    if(WarriorGame.getInstance().getDebugMode()) {
                        Log.e(TAG,"config url -> " + _configUrl);
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestServerConfig(_configUrl);
                        }
                    }).start();
                }else {
                    WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",-1);
                    Log.d(TAG, "访问url报错 -> " + ret.toString());
                }
            }else {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",-2);
                Log.d(TAG, "访问url报错 : " + conn.getResponseCode());
            }
        }catch (Exception e) {
            Log.e(TAG,String.valueOf(e.getMessage()));
            WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",-3);
        }
    }
    
    private  void   requestServerConfig(String url) {
        // Codes here are 11 started, 12 HTTP 200, 13 parsed, -11 bad status and -12 exception. 13
        // is recorded even when the body did not parse, because parseConfigWithString catches its
        // own errors.
        WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",11);
        try {
            URL myUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.connect();
            if(conn.getResponseCode() == 200) {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",12);
                InputStream is = conn.getInputStream();
                BufferedReader bufReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                StringBuffer ret = new StringBuffer();
                while ((line = bufReader.readLine()) != null) {
                    ret.append(line);
                }
                bufReader.close();
                parseConfigWithString(ret.toString());
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",13);
            }else {
                WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",-11);
                Log.d(TAG, "访问url报错 : " + conn.getResponseCode());
            }
        } catch (Exception e) {
            WarriorGame.getInstance().recordInitState("WarriorLtvAndEcpm",-12);
            Log.e(TAG,String.valueOf(e.getMessage()));
        }
    }
    
    /**
     * Formats the value with six decimals truncated toward zero, so 0.0012345678 becomes
     * "0.001234". Before init it returns "0" without looking at the price.
     */
    public  String  getEcpm(double price,String countryCode) {
        if(!m_IsInited) {
            Log.e(TAG,"not init yet");
            return "0";
        }
        Double ecpm = getEcpmToDouble(price, countryCode);
        if(ecpm == null) {
            Log.e(TAG, "price is null");
            return "0";
        }
        return BigDecimal.valueOf(ecpm).setScale(6, RoundingMode.DOWN).toString();
    }
    
    /**
     * The price is first truncated to six decimals, so 0.0000004 counts as 0 and takes the
     * fallback path: the country's default, else "Other", else 0.0. A positive price such as
     * 1.23456789 is returned as 1.234567. Any exception, such as a NaN or infinite price, or the
     * null map before init when the price is not positive, gives 0.0.
     */
    public synchronized Double getEcpmToDouble(double price,String countryCode) {
        try {
            BigDecimal revenue = BigDecimal.valueOf(price).setScale(6, RoundingMode.DOWN);
            if (revenue.doubleValue() <= 0) {
                if (m_EcpmConfig.containsKey(countryCode)) {
                    return m_EcpmConfig.get(countryCode);
                }else if (m_EcpmConfig.containsKey("Other")) {
                    return m_EcpmConfig.get("Other");
                }
                return 0.0;
            }
            return revenue.doubleValue();
        }catch(Exception ex) {
            Log.e(TAG,"getEcpmToDouble error : " + ex.getMessage());
            return 0.0;
        }
    }
    
    public  Map<String, Map<String, Object>> getLtvConfig(){
        if(!m_IsInited) {
            Log.e(TAG,"not init yet");
            return null;
        }
        // Returns the live map, not a copy, so callers see later server updates and any change
        // they make affects this object.
        return m_LtvConfig;
    }
    
    /**
     * Returns each LTV event whose window covers adjustTimeSeconds and whose threshold is met. The
     * threshold is the current country's value (else "Other") reached by revenue, or the event's
     * count, where one is configured, reached by num. Events with neither a country nor an
     * "Other" entry are never returned.
     * Requires init, since the config getters return null before it.
     */
    public synchronized List<String> getLtvEvent(Long adjustTimeSeconds,Double revenue,int num) {
        String countryCode = WarriorUtil.GetCountryCode();
        List<String> events = new ArrayList<>();
        Map<String, Map<String, Object>> ltvConfig = getLtvConfig();
        Map<String, Integer> ltvNumConfig = getLtvNumConfig();
        for (Map.Entry<String, Map<String, Object>> entry : ltvConfig.entrySet()) {
            // Hours become seconds, so 24 gives 86400, and the check is inclusive: an adjust time
            // of exactly 86400 still qualifies.
            Long time = ((Long)entry.getValue().get("time")) * 3600;
            if (adjustTimeSeconds <= time) {
                Integer minNum = ltvNumConfig.get(entry.getKey());
                if (entry.getValue().containsKey(countryCode)) {
                    Double countryThreshold = (Double)entry.getValue().get(countryCode);
                    // Example: with threshold 0.5, revenue 0.3, a configured count of 3 and num 3,
                    // the event is still added, because either condition is enough.
                    if (countryThreshold <= revenue || (minNum != null && minNum <= num)) {
                        events.add(entry.getKey());
                    }
                }else if (entry.getValue().containsKey("Other")) {
                    Double otherThreshold = (Double)entry.getValue().get("Other");
                    if (otherThreshold <= revenue || (minNum != null && minNum <= num)) {
                        events.add(entry.getKey());
                    }
                }
            }
        }
        // The order follows HashMap iteration, not the order in the config.
        return events;
    }
    
    /**
     * Returns the live map in the same way as getLtvConfig.
     */
    public  Map<String, Integer> getLtvNumConfig(){
        if(!m_IsInited) {
            Log.e(TAG,"not init yet");
            return null;
        }
        return m_LtvNumConfig;
    }
    
    public  void    init(Context context) {
        // Only the first call takes effect; a later context is ignored.
        if(m_IsInited) {
            return;
        }
        
        //- 数据初始化
        m_IsInited          = true;
        m_Context           = context;
        m_EcpmConfig        = new HashMap<>();
        m_LtvConfig         = new HashMap<>();
        m_LtvNumConfig      = new HashMap<>();
        // Adds the whitelist code from game config and requests all config types.
        m_OverseaConfigUrl += "?code=" + WarriorGame.getInstance().getGameConfig("bi_ecpm_whitelist_code") + "&type=all";
        
        // Bundled defaults load first on the caller's thread; the network thread can later
        // overwrite them through the same merge.
        readDefaultEcpmConfig();
        new Thread(new Runnable() {
            @Override
            public void run() {
                requestConfigUrl();
            }
        }).start();
    }
}
