/*
 * Logs the player in and binds third-party accounts, keeping one server user id per device in
 * SharedPreferences. While no id is stored, login takes the tourist path through WarriorLogin.
 * Otherwise it logs the stored id in at the game server, sends a login analytics event and claims
 * a pending reward code. bindThirdAccount first signs in with Google, Facebook or VK and reduces
 * each provider's result to an account id. It then asks the game server to bind that id to the
 * current user, and the user id the server answers with replaces the stored one.
 */
package com.talviria.gameServer.login.newBridge;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.talviria.common.WarriorLoginType;
import com.talviria.deepLink.rewardLink.WarriorRewardLink;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.login.WarriorGameServerLoginCallback;
import com.talviria.gameServer.login.bridge.WarriorLogin;
import com.talviria.gameServer.login.bridge.WarriorLoginUnifyResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFBLoginResult;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorGoogleLogin;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorLoginCallBack;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorTouristLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLoginResult;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Login by device: the first login is a tourist login, and every later one logs in the user kept
 * in "WarriorLoginPref" (deleting the game data clears it). Binding a third-party account keeps
 * the user that the account belongs to.
 */
public class WarriorLoginBridge {
    private static WarriorLoginBridge m_Inst = null;

    public static WarriorLoginBridge getInstance() {
        if (m_Inst == null) {
            m_Inst = new WarriorLoginBridge();
        }
        return m_Inst;
    }

    /**
     * login and bind share this file, so a bind changes which user the next login picks.
     */
    private SharedPreferences getPrefs(Activity act) {
        return act.getSharedPreferences("WarriorLoginPref", Context.MODE_PRIVATE);
    }

    private void keepUserId(Activity act, String userId) {
        // apply writes in the background but updates the in-memory value at once, so a getPrefs
        // read right after already sees the new id.
        getPrefs(act).edit().putString("warrior_user_id", userId).apply();
    }

    public void login(final Activity act, final WarriorLoginCallBack<WarriorLoginUnifyResult> callback) {
        // An empty string, whether stored or defaulted, sends the player down the tourist path.
        String userId = getPrefs(act).getString("warrior_user_id", "");
        if (userId.equals("")) {
            WarriorLogin.getInstance().login(act, WarriorLoginType.Tourist, new WarriorLoginCallBack<WarriorLoginUnifyResult>() {
                @Override
                public void onSuccess(WarriorLoginUnifyResult result) {
                    // Storing the tourist's server id makes every later login take the stored-id
                    // path below.
                    keepUserId(act, result.getServerUserId());
                    callback.onSuccess(result);
                }

                @Override
                public void onFailed(String code) {
                    callback.onFailed(code);
                }
            });
            return;
        }
        // Wall-clock start of the server call, so login_deltatime is its round trip in
        // milliseconds.
        final long startTime = System.currentTimeMillis();
        // The device's Android id from WarriorTouristLogin is sent along with the stored id.
        WarriorGameServerLogin.getInstance().loginWithUserId(userId, WarriorTouristLogin.getInstance().getAndroidId(act), new WarriorGameServerLoginCallback() {
            @Override
            public void onFailed(String code) {
                callback.onFailed(code);
            }

            @Override
            public void onSuccess(String serverUserId, String uuid, String loginTime, long totalCoins) {
                // Sent on success only, with result 1 and an empty reason; a failure goes straight
                // to the caller.
                event2WarriorAnalytics(1, serverUserId, "", System.currentTimeMillis() - startTime);
                callback.onSuccess(new WarriorLoginUnifyResult(serverUserId, uuid, loginTime, totalCoins));
                //领取未领取奖励
                WarriorRewardLink.getInstance().requstReward();
            }
        });
    }

    /**
     * bindType is "google", "facebook" or "vk"; the account signed in is bound to the logged-in
     * user, or, if it already belongs to another user, that user is logged in instead.
     */
    public void bindThirdAccount(final Activity act, final String bindType, final WarriorBindThridAccountCallback<WarriorBindAccountResult> callback) {
        // One sign-in handler for all providers. The Facebook and VK wrappers below pass only
        // their user id into it, so all three reach the same server bind.
        final WarriorLoginCallBack<String> accountCallback = new WarriorLoginCallBack<String>() {
            @Override
            public void onSuccess(final String accountId) {
                // Binds the account to the user currently logged in at the game server, together
                // with this device's Android id.
                WarriorGameServerLogin.getInstance().bindThirdAccount(WarriorGameServerLogin.getInstance().getUserId(),
                        WarriorTouristLogin.getInstance().getAndroidId(act), bindType, accountId,
                        new WarriorBindThridAccountCallback<WarriorBindAccountResult>() {
                            @Override
                            public void onSuccess(WarriorBindAccountResult result) {
                                // Whatever user the server answers with is stored, so the next
                                // login logs that user in rather than the user from before the
                                // bind.
                                keepUserId(act, result.getServerUserId());
                                callback.onSuccess(result);
                            }

                            @Override
                            public void onFailed(String code) {
                                callback.onFailed(code);
                            }
                        });
            }

            @Override
            public void onFailed(String code) {
                // Logs bind_account with result 11, the bind type, an empty account id and the
                // provider's code. Only a failed provider sign-in reaches here, not a failed
                // server bind.
                eventBindAccount(11, bindType, "", code);
                callback.onFailed(code);
            }
        };

        // bindType must not be null, and the comparisons are case-sensitive, so "Google" falls to
        // the else branch.
        if (bindType.equals("google")) {
            WarriorGoogleLogin.getInstance().login(act, accountCallback);
        } else if (bindType.equals("facebook")) {
            WarriorFacebookLogin.getInstance().login(act, new WarriorLoginCallBack<WarriorFBLoginResult>() {
                @Override
                public void onSuccess(WarriorFBLoginResult result) {
                    accountCallback.onSuccess(result.getUserId());
                }

                @Override
                public void onFailed(String code) {
                    accountCallback.onFailed(code);
                }
            });
        } else if (bindType.equals("vk")) {
            WarriorVKLogin.getInstance().login(act, new WarriorLoginCallBack<WarriorVKLoginResult>() {
                @Override
                public void onSuccess(WarriorVKLoginResult result) {
                    accountCallback.onSuccess(result.getUserId());
                }

                @Override
                public void onFailed(String code) {
                    accountCallback.onFailed(code);
                }
            });
        } else {
            // Any other bindType fails at once with "1001", before any sign-in is tried.
            callback.onFailed("1001");
        }
    }

    /**
     * Sends the bind_account event to WarriorAnalytics; accountId and reason go in as given, empty
     * strings included.
     */
    public void eventBindAccount(int result, String accountType, String accountId, String reason) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("result", result);
        eventProperties.put("account_type", accountType);
        eventProperties.put("account_id", accountId);
        eventProperties.put("other_info", reason);
        WarriorAnalytics.getInstance().event("bind_account", eventProperties);
    }

    /**
     * Sends a login event; deltaTime is in milliseconds, as measured in login.
     */
    public void event2WarriorAnalytics(int loginResult, String userId, String reason, long deltaTime) {
        Map<String, Object> eventProperties = new HashMap<>();
        eventProperties.put("login_result", loginResult);
        eventProperties.put("login_userId", userId);
        eventProperties.put("error_reason", reason);
        eventProperties.put("login_deltatime", deltaTime);
        WarriorAnalytics.getInstance().event("login", eventProperties);
    }
}
