/*
 * Decides yes or no on showing an interstitial at a position string, using a config map whose
 * entries are keyed by strings and hold "switch", "value" or "cd". init first loads defaults from
 * a bundled asset on the calling thread. It then starts a thread that asks a server for a config
 * link, and that thread starts another thread that downloads the config and swaps in the new map.
 * isCanShowInterstitial runs every gate in a fixed order, and only when all pass does it stamp the
 * current second under "1001" and under the position, which the cooldown gates read on later
 * calls.
 */
package com.talviria.configControl;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talviria.common.WarriorGameInfo;
import com.talviria.core.WarriorGame;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorInterstitialControl {

	private static final String TAG = "WarriorInterstitialCtrl";

	private static WarriorInterstitialControl m_Inst;

	private Context m_BindContext;
	private String m_InterstitialConfigKey;

	/**
	 * Replaced as a whole by a network thread while other threads read it; volatile makes the new
	 * reference visible to them.
	 */
	private volatile Map<String, Map<String, Object>> m_InterstitialConfig;
	/**
	 * Epoch seconds of the last show that was allowed, keyed by "1001" for any position and by
	 * each position string.
	 */
	private Map<String, Long> m_InterstitialShowTime;

	private boolean m_IsInited = false;

	public static WarriorInterstitialControl getInstance() {
		if (m_Inst == null) {
			m_Inst = new WarriorInterstitialControl();
		}
		return m_Inst;
	}

	/**
	 * fastjson yields the inner maps, so an entry's fields arrive as Integer, String and so on,
	 * and the checks read them through String.valueOf.
	 */
	private void parseConfigWithString(String jsonStr) {
		try {
			// The whole map is replaced at once. If parsing throws, or an empty text gives no map,
			// the previous map (the asset defaults, or empty) stays in use.
			Map<String, Map<String, Object>> config = JSON.parseObject(jsonStr, Map.class);
			if (config != null) {
				m_InterstitialConfig = config;
			}
			// Never null here, because readDefaultConfig sets an empty map before any parse.
			if (WarriorGame.getInstance().getDebugMode()) {
				Log.e(TAG, "interstitial Config -> " + m_InterstitialConfig.toString());
			}
		} catch (Exception e) {
			Log.e(TAG, "无法解析json数据(" + e.getMessage() + ") -> " + jsonStr);
		}
	}

	/**
	 * Resets both maps, so any earlier show stamps are dropped. If the asset is missing or
	 * unreadable the config stays empty, and then every gate passes, since each one returns true
	 * when its key is absent.
	 */
	private void readDefaultConfig() {
		m_InterstitialShowTime = new HashMap<String, Long>();
		m_InterstitialConfig = new HashMap<String, Map<String, Object>>();

		try {
			StringBuilder tmp = new StringBuilder();
			
			AssetManager assetManager = m_BindContext.getAssets();
			BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open("interstitial_config.json")));
			String line;
			while ((line = bf.readLine()) != null) {
				// Lines are joined with no separator, which JSON tolerates between tokens.
				tmp.append(line);
			}
			bf.close();
			parseConfigWithString(tmp.toString());
		} catch (Exception e) {
			e.printStackTrace();
			
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Runs on the thread started in init. It gets the config link from the URL built there, with
	 * 10 s connect and read timeouts; every failure is only logged, leaving the asset defaults in
	 * place.
	 */
	private void requestConfigUrl() {
		try {
			URL url = new URL(m_InterstitialConfigKey);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);

			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();

				// The response carries the actual config url in "data"
				JSONObject jsonResult = JSON.parseObject(buffer.toString());
				// The reply must be a JSON object with an integer "code"; only 200 leads to the
				// second request.
				if (((Integer)jsonResult.get("code")).intValue() == 200) {
					final String configUrl = (String)jsonResult.get("data");
					if (WarriorGame.getInstance().getDebugMode()) {
						Log.e(TAG, "config url -> " + configUrl);
					}

					// The second fetch runs on its own thread, so this thread ends right after
					// starting it.
					new Thread(new Runnable() {
						public void run() {
							requestServerConfig(configUrl);
						}
					}).start();
				} else {
					Log.d(TAG, "访问url报错 -> " + buffer.toString());
				}
				return;
			} else {
				Log.d(TAG, "访问url报错 : " + conn.getResponseCode());
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * On HTTP 200 the body replaces the map through parseConfigWithString; any other status or
	 * exception keeps the current map.
	 */
	private void requestServerConfig(String configUrl) {
		try {
			URL url = new URL(configUrl);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);

			conn.connect();

			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = conn.getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				while ((line = br.readLine()) != null) {
					buffer.append(line);
				}
				br.close();
				parseConfigWithString(buffer.toString());
				return;
			} else {
				Log.d(TAG, "访问url报错 : " + conn.getResponseCode());
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}

	/**
	 * Only the first call does any work, and later calls with another key are ignored. The
	 * defaults are read before the network thread starts, so checks made while the download is
	 * still pending use the asset values.
	 */
	public void init(Context context, String appKey) {
		if (m_IsInited) {
			return;
		}
		m_IsInited = true;

		m_BindContext = context;
		m_InterstitialConfigKey = "https://advert.example/ServerLink/server/getUrl4codeAndType?code=" + appKey + "&type=all";
		
		readDefaultConfig();
		
		new Thread(new Runnable() {
			public void run() {
				requestConfigUrl();
			}
		}).start();
	}

	/**
	 * Entry "1003", when its switch is 1, blocks while lifetime seconds are ≤ value. With value
	 * 300, a lifetime of 300 blocks and 301 passes. Each entry that is present needs integer text
	 * in "switch" and "value", or parseInt throws to the caller.
	 */
	private boolean checkLifetimeDuration() {
		if (m_InterstitialConfig.containsKey("1003")) {
			Map<String, Object> config = m_InterstitialConfig.get("1003");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				long curtime = WarriorGameInfo.getInstance().getLifetimeDurationWithSec();

				if (curtime <= Integer.parseInt(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Same rule as above for entry "1002", applied to the launch duration in whatever unit
	 * getLaunchDurationTime returns.
	 */
	private boolean checkLoginDuration() {
		if (m_InterstitialConfig.containsKey("1002")) {
			Map<String, Object> config = m_InterstitialConfig.get("1002");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				long curtime = WarriorGameInfo.getInstance().getLaunchDurationTime();

				if (curtime <= Integer.parseInt(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1004" blocks once the amount reaches value. With value 4.99, a purchase of 4.99
	 * already blocks.
	 */
	private boolean checkDailyPurchase(double purchase) {
		if (m_InterstitialConfig.containsKey("1004")) {
			Map<String, Object> config = m_InterstitialConfig.get("1004");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (purchase >= Double.parseDouble(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1005", same ≥ rule applied to the lifetime purchase amount.
	 */
	private boolean checkLifetimePurchase(double purchase) {
		if (m_InterstitialConfig.containsKey("1005")) {
			Map<String, Object> config = m_InterstitialConfig.get("1005");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (purchase >= Double.parseDouble(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1006" blocks at count ≥ value. With value 3, counts 0 to 2 pass and 3 blocks.
	 */
	private boolean checkDailyVideo(int videonum) {
		if (m_InterstitialConfig.containsKey("1006")) {
			Map<String, Object> config = m_InterstitialConfig.get("1006");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (videonum >= Integer.parseInt(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1007", same ≥ count rule for lifetime videos.
	 */
	private boolean checkLifetimeVideo(int videonum) {
		if (m_InterstitialConfig.containsKey("1007")) {
			Map<String, Object> config = m_InterstitialConfig.get("1007");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (videonum >= Integer.parseInt(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1008", same ≥ count rule for daily interstitials.
	 */
	private boolean checkDailyInterstitial(int interstitialnum) {
		if (m_InterstitialConfig.containsKey("1008")) {
			Map<String, Object> config = m_InterstitialConfig.get("1008");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {				
				if (interstitialnum >= Integer.parseInt(String.valueOf(config.get("value")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Entry "1001" reads "cd", not "value", and applies to all positions. It blocks while the
	 * elapsed seconds are ≤ cd: with cd 30 and a last show at 1000, time 1030 blocks and 1031
	 * passes. The first show ever always passes.
	 */
	private boolean checkCommonCD() {
		if (m_InterstitialConfig.containsKey("1001")) {
			Map<String, Object> config = m_InterstitialConfig.get("1001");
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (!m_InterstitialShowTime.containsKey("1001")) {
					return true;
				}
				long lastShowTime = m_InterstitialShowTime.get("1001").longValue();

				if ((System.currentTimeMillis() / 1000 - lastShowTime) <=
					Integer.parseInt(String.valueOf(config.get("cd")))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The position's own entry has the same boundary as the shared one, written as > instead of ≤.
	 * A position with no entry always passes.
	 */
	private boolean checkInterstitialCD(String pos) {
		if (m_InterstitialConfig.containsKey(pos)) {
			Map<String, Object> config = m_InterstitialConfig.get(pos);
			if (Integer.parseInt(String.valueOf(config.get("switch"))) == 1) {
				if (!m_InterstitialShowTime.containsKey(pos)) {
					return true;
				}

				long lastShowTime = m_InterstitialShowTime.get(pos).longValue();

				if ((System.currentTimeMillis() / 1000 - lastShowTime) >
					Integer.parseInt(String.valueOf(config.get("cd")))) {
					return true;
				} else {
					return false;
				}
			}
			// A configured position whose switch is off never shows
			return false;
		}
		return true;
	}

	/**
	 * A true result counts as a show, because the stamps are written before returning. Two calls
	 * in a row with a cooldown switched on give true and then false. Each gameData key is
	 * optional, and its value may be a number or numeric text since it is parsed from its string
	 * form.
	 */
	public boolean isCanShowInterstitial(String pos, Map<String, Object> gameData) {
		if (!m_IsInited) {
			Log.e(TAG, "未初始化");
			return false;
		}

		// The duration gates need no game data, so they run first.
		if (!(checkLifetimeDuration() && checkLoginDuration())) {
			return false;
		}

		if (gameData.containsKey("daily_purchase")) {
			if (!checkDailyPurchase(Double.parseDouble(String.valueOf(gameData.get("daily_purchase"))))) {
				return false;
			}
		}

		if (gameData.containsKey("lifetime_purchase")) {
			if (!checkLifetimePurchase(Double.parseDouble(String.valueOf(gameData.get("lifetime_purchase"))))) {
				return false;
			}
		}

		if (gameData.containsKey("daily_video")) {
			if (!checkDailyVideo(Integer.parseInt(String.valueOf(gameData.get("daily_video"))))) {
				return false;
			}
		}

		if (gameData.containsKey("lifetime_video")) {
			if (!checkLifetimeVideo(Integer.parseInt(String.valueOf(gameData.get("lifetime_video"))))) {
				return false;
			}
		}

		if (gameData.containsKey("daily_interstitial")) {
			if (!checkDailyInterstitial(Integer.parseInt(String.valueOf(gameData.get("daily_interstitial"))))) {
				return false;
			}
		}

		if (!checkCommonCD()) {
			return false;
		}

		if (!checkInterstitialCD(pos)) {
			return false;
		}

		// Both stamps use one seconds unit, matching the cooldown comparisons.
		m_InterstitialShowTime.put("1001", (System.currentTimeMillis() / 1000));
		m_InterstitialShowTime.put(pos, (System.currentTimeMillis() / 1000));

		return true;
	}
}
