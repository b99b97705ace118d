/*
 * Keeps the bound activity, a debug flag that other classes read, and a string map of game
 * settings parsed from an XML resource. init fills that map first, because the later steps read it
 * through getGameConfig to feed other modules and to decide which optional ones start. The
 * remaining methods pass lifecycle, new-intent and activity-result calls on to other singletons.
 */
package com.talviria.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.talviria.adjust.WarriorAdjust;
import com.talviria.collect.WarriorMailInfoCollect;
import com.talviria.common.WarriorGameInfo;
import com.talviria.configControl.WarriorInterstitialControl;
import com.talviria.deepLink.WarriorDeepLink;
import com.talviria.fcm.WarriorFirebaseMessage;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.core.WarriorGameServer;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;
import com.talviria.gameServer.login.thirdPartyLogin.vk.WarriorVKLogin;
import com.talviria.ltv.WarriorLtvAndEcpm;
import com.talviria.warriorAnalytics.WarriorAnalytics;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WarriorGame {

	private static final String TAG = "WarriorGame";

	private static WarriorGame m_Inst;

	private Activity m_BindAct;

	private Map<String, String> m_GameConfigParams;

	private boolean m_IsInited = false;
	private boolean m_DebugMode = false;

	public static WarriorGame getInstance() {
		if (m_Inst == null) {
			m_Inst = new WarriorGame();
		}
		return m_Inst;
	}

	/**
	 * Runs once per process, because the map is never reset. Each "string" element is keyed by its
	 * first attribute, whatever its name, so an element with name="a" and text 1 gives a→"1".
	 * Because reading stays true after the first string tag, any later text node is stored under
	 * the most recent label.
	 */
	private void loadGameConfigParams(int resId) {
		if (m_GameConfigParams != null) {
			return;
		}
		m_GameConfigParams = new HashMap<String, String>();
		try {
			XmlResourceParser mParser = m_BindAct.getResources().getXml(resId);
			int eventType = mParser.getEventType();
			boolean reading = false;
			String label = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG: {
						String name = mParser.getName();
						if (name.equals("string")) {
							reading = true;
							label = mParser.getAttributeValue(0);
						}
						break;
					}
					case XmlPullParser.TEXT: {
						String value = mParser.getText();
						if (reading) {
							m_GameConfigParams.put(label, value);
						}
						break;
					}
				}
				eventType = mParser.next();
			}
			mParser.close();
			if (m_DebugMode) {
				Log.e(TAG, "游戏参数 -> " + m_GameConfigParams.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "解析游戏参数报错" + e.getMessage());
		}
	}

	private void setAdjustId(String adjustId) {
		WarriorMailInfoCollect.getInstance().setAdjustId(adjustId);
	}

	public void recordInitState(String module, int ptype) {

	}

	public Activity GetBindActivity() {
		return m_BindAct;
	}

	public boolean getDebugMode() {
		return m_DebugMode;
	}

	/**
	 * Needs init to have loaded the map. An unknown key logs and returns "", so callers can call
	 * equals on the result without a null check.
	 */
	public String getGameConfig(String key) {
		if (m_GameConfigParams.containsKey(key)) {
			return m_GameConfigParams.get(key);
		}
		Log.e(TAG, "key值不存在" + key);

		return "";
	}

	public List<String> getLtvEvent(Long duration, Double curEcpm, int adindex) {
		return WarriorLtvAndEcpm.getInstance().getLtvEvent(duration, curEcpm, adindex);
	}

	/**
	 * The flag is set only at the end, so if a module throws partway through, a later call runs
	 * the whole sequence again. setDebugMode must come before this call for the parameter log to
	 * appear.
	 */
	public void init(Activity act, int resId) {
		if (m_IsInited) {
			Log.e(TAG, "重复初始化");
			return;
		}

		m_BindAct = act;
		loadGameConfigParams(resId);

		WarriorAnalytics.getInstance().init(act);
		recordInitState("WarriorGame", 1);

		WarriorAdjust.getInstance().parseEventParams(getGameConfig("warrior_adjust_event"));
		WarriorGameInfo.getInstance().init(act);
		recordInitState("WarriorGame", 2);

		WarriorLtvAndEcpm.getInstance().init(act);
		recordInitState("WarriorGame", 3);

		WarriorAdjust.getInstance().trackLoginEvent();
		recordInitState("WarriorGame", 4);

		// Only the exact text "1" enables the module; a missing key gives "" and leaves it off.
		if (getGameConfig("firebase_cloud_message_enable").equals("1")) {
			WarriorFirebaseMessage.getInstance().init();
		}

		if (getGameConfig("firebase_analytics_enable").equals("1")) {
			WarriorFirebaseAnalytics.getInstance().init(act);
		}
		recordInitState("WarriorGame", 5);

		// The configured value is passed as the appKey of the interstitial control, which puts it
		// into its server query.
		if (!getGameConfig("warrior_interstitial_config_key").equals("")) {
			WarriorInterstitialControl.getInstance().init(act, getGameConfig("warrior_interstitial_config_key"));
		}
		
		WarriorGameServer.getInstance().init();
		recordInitState("WarriorGame", 6);

		WarriorDeepLink.getInstance().init(act);

		Log.d(TAG, "warriorSDK version : " + WarriorGameInfo.getInstance().getVersion());
		m_IsInited = true;
	}

	public void setDebugMode(boolean mode) {
		m_DebugMode = mode;
	}

	/**
	 * Each result is handed to both login handlers, in this order.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent datas) {
		WarriorFacebookLogin.getInstance().onActivityResult(requestCode, resultCode, datas);
		WarriorVKLogin.getInstance().onActivityResult(requestCode, resultCode, datas);
	}

	public void onPause() {
		WarriorGameInfo.getInstance().onPause();
	}

	public void onResume() {
		WarriorGameInfo.getInstance().onResume();
	}

	public void onNewIntent(Intent intent) {
		WarriorDeepLink.getInstance().onNewIntent(intent);
	}

	public void onDestroy() {
		WarriorGameInfo.getInstance().onDestroy();
	}
}
