/*
 * Unity's launch activity starts the Warrior SDK and its ad, payment, login and other modules when
 * it is created. It then passes each lifecycle event, activity result and new intent on to the
 * WarriorGame singleton. setCreateRoleTimeStamp hands a role creation time to WarriorGameInfo.
 */
package com.talviria.wxw.gp;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;
import com.talviria.wxw.gp.ad.WarriorAd;
import com.talviria.wxw.gp.iap.WarriorIap;
import com.talviria.wxw.gp.login.WarriorLogin;
import com.talviria.wxw.gp.other.WarriorOther;
import com.talviria.wxw.gp.utils.GameUtils;

/**
 * @describe：unity的入口
 */


public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Unity base activity is set up first. Debug mode is set before WarriorGame.init, and
        // the ad, pay, login and other modules start only after that call. WarriorLogin.init keeps
        // this activity for its later login, delete and bind calls.
        super.onCreate(savedInstanceState);

        // 1.设置是否输出调试日志
        WarriorGame.getInstance().setDebugMode(GameUtils.enableDebug);
        // 2.sdk初始化
        WarriorGame.getInstance().init(this, com.unity3d.player.R.xml.warrior_sdk_params);
        // ad
        WarriorAd.initTpAdSdk(this);
        // pay
        WarriorIap.initPay(this);
        // 登录
        WarriorLogin.init(this);
        // other
        WarriorOther.init(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to WarriorGame unchanged, after the Unity base class has
        // handled it.
        WarriorGame.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        WarriorGame.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // WarriorGame is told about destruction only after the Unity player has run its own
        // onDestroy.
        WarriorGame.getInstance().onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WarriorGame.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WarriorGame.getInstance().onResume();
    }

    /**
     * 设置角色创建时间戳
     */
    public void setCreateRoleTimeStamp(long time) {
        // The value is logged and stored in the WarriorGameInfo singleton without any check on its
        // range.
        GameUtils.Log("MainActivity", "setCreateRoleTimeStamp : " + time);
        WarriorGameInfo.getInstance().setCreateRoleTimeStamp(time);
    }
}
