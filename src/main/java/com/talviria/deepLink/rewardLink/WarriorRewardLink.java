package com.talviria.deepLink.rewardLink;

import android.util.Log;

import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCode;
import com.talviria.gameServer.redeemCode.WarriorGameServerRedeemCodeRewardCallback;

/**
 * Keeps the reward code of a link until the player is logged in; requstReward then claims it once
 * at the game server. A code that arrives while the player is logged in is claimed at once.
 */
public class WarriorRewardLink {
    private static final String TAG = "WarriorRewardLink";
    private static WarriorRewardLink m_Inst = null;

    private String m_RewardCode = null;

    public static WarriorRewardLink getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorRewardLink();
        }
        return m_Inst;
    }

    public void setRewardCode(String code) {
        m_RewardCode = code;
        if (WarriorGameServerLogin.getInstance().isLoginIn()) {
            requstReward();
        }
    }

    public void requstReward() {
        if (m_RewardCode == null) {
            return;
        }
        final String code = m_RewardCode;
        m_RewardCode = null;
        WarriorGameServerRedeemCode.getInstance().useRedeemCode(code, new WarriorGameServerRedeemCodeRewardCallback() {
            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "reward link " + code + " claimed : " + s);
            }

            @Override
            public void onFailed(String s) {
                Log.e(TAG, "reward link " + code + " failed : " + s);
            }
        });
    }
}
