/*
 * Parses the dynamic-param data once, in the constructor, and exposes its server URL.
 */
package com.talviria.gameServer.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The "data" of the dynamic-param reply, e.g. {"gameServerUrl":"https://server2.game-host.example"}.
 */
public class WarriorGameServerDynamicParamResult {
    private String m_GameServerUrl;

    public WarriorGameServerDynamicParamResult(String json) {
        JSONObject data = JSON.parseObject(json);
        // Null when the key is missing; malformed json makes the constructor throw.
        m_GameServerUrl = data.getString("gameServerUrl");
    }

    public String getGameServerUrl() {
        return m_GameServerUrl;
    }
}
