/*
 * Copies one activity out of a fastjson object into public fields in the constructor, with no
 * parsing afterwards.
 */
package com.talviria.gameServer.activity;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One activity of the activity server's reply; content holds the activity's own settings as text.
 */
public class WarriorActivityData {
    public String instanceID;
    public String activityType;
    public long previewTime;
    public long startTime;
    public long settlementTime;
    public long endTime;
    public String icon;
    public String activityName;
    public String tag;
    public String backgroudImg;
    public Map<String, String> content = new HashMap<String, String>();

    public WarriorActivityData(JSONObject json) {
        instanceID = json.getString("instanceID");
        activityType = json.getString("activityType");
        // getLongValue gives 0 for a missing or null key, while fields read with getString stay
        // null.
        previewTime = json.getLongValue("previewTime");
        startTime = json.getLongValue("startTime");
        settlementTime = json.getLongValue("settlementTime");
        endTime = json.getLongValue("endTime");
        icon = json.getString("icon");
        activityName = json.getString("activityName");
        tag = json.getString("tag");
        backgroudImg = json.getString("backgroudImg");
        // A missing content object leaves the map empty. Each value, nested objects included, is
        // kept in its string form; for example, {"max":5} gives max="5".
        JSONObject contentJson = json.getJSONObject("content");
        if (contentJson != null) {
            for (String key : contentJson.keySet()) {
                content.put(key, contentJson.getString(key));
            }
        }
    }
}
