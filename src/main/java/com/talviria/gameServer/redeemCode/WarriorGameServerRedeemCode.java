/*
 * Posts a redeem code with the user's uuid and the app id to the game server's redeem URL and
 * passes the outcome to the callback. The login check comes first, so no request is made while
 * logged out. That failure is reported on the caller's thread; every server reply arrives on the
 * HTTP worker thread that WarriorHttpTools queues onto.
 */
package com.talviria.gameServer.redeemCode;

import com.alibaba.fastjson.JSONObject;
import com.talviria.core.WarriorGame;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.socket.WarriorHttpCallback;
import com.talviria.socket.WarriorHttpTools;

/**
 * Claims a redeem code at the game server for the logged-in user. The server's reply goes to the
 * callback unchanged; "1000" means not logged in.
 */
public class WarriorGameServerRedeemCode {
    private static WarriorGameServerRedeemCode m_Inst = null;

    public static WarriorGameServerRedeemCode getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorGameServerRedeemCode();
        }
        return m_Inst;
    }

    public void useRedeemCode(String code, final WarriorGameServerRedeemCodeRewardCallback callback) {
        if (!WarriorGameServerLogin.getInstance().isLoginIn()) {
            callback.onFailed("1000");
            return;
        }
        // The body is a flat JSON object with the keys uuid, appId and code.
        JSONObject json = new JSONObject();
        json.put("uuid", WarriorGameServerLogin.getInstance().getUuid());
        json.put("appId", WarriorGame.getInstance().getGameConfig("warrior_server_app_id"));
        json.put("code", code);
        WarriorHttpTools.doHttpPost(WarriorGameServer.getInstance().getRedeemCodeRewardUrl(), json.toJSONString(),
                WarriorGameServer.getInstance().getHeaders(true), new WarriorHttpCallback() {
                    @Override
                    public void onSuccess(String data) {
                        callback.onSuccess(data);
                    }

                    @Override
                    public void onFailed(int statusCode, String errMsg) {
                        // The HTTP status is dropped here: only the error body reaches the
                        // callback, and it is empty when the server sent no error stream.
                        callback.onFailed(errMsg);
                    }

                    @Override
                    public void onThrow(String errMsg) {
                        // An exception's message can be null, so onFailed may receive null on this
                        // path.
                        callback.onFailed(errMsg);
                    }
                });
    }
}
