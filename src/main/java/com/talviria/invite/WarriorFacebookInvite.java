/*
 * Sends Facebook game requests (invites) and reads or deletes the current user's pending app
 * requests through the Graph API. All three public operations first check the login in
 * WarriorFacebookLogin. getRecommenders fetches on a worker thread and fills m_RequestIDList with
 * request ids. deleteRecommendersData later sends a delete for each of those ids, so it acts on
 * the most recent fetch that returned a "data" array. Callbacks from getRecommenders run on that
 * worker thread, not the UI thread.
 */
package com.talviria.invite;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.share.model.GameRequestContent;
import com.talviria.gameServer.login.thirdPartyLogin.WarriorFacebookLogin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class WarriorFacebookInvite
{
	private static final String        TAG                     		= "Warrior FacebookInvite";

	private static WarriorFacebookInvite	m_Inst;
	/**
	 * 获取单例对象，单例模式
	 */
	public static WarriorFacebookInvite getInstance()
	{
		if (m_Inst == null)
		{
			m_Inst = new WarriorFacebookInvite();
		}

		return m_Inst;
	}
	
	private GameRequestDialog               m_RequestDialog         		= null;
	private Activity                        m_RequestDialogAct      		= null;
	private CallbackManager					m_CallbackManager				= null;
	private InviteCallback                  m_InviteCallback        		= null;
	/**
	 * Request ids from the last parsed apprequests response. Access is synchronized because it is
	 * written on a network thread and read on the caller's thread.
	 */
	private List<String>					m_RequestIDList					= new ArrayList<>();
	
	/**
	 * Must be set before the first logged-in invite, because registerCallback binds the dialog to
	 * this manager only when it creates the dialog.
	 */
	public void setCallbackManager(CallbackManager callback)
	{
		m_CallbackManager = callback;
	}
	
	// 注册回调
	private void registerCallback(Activity act)
	{
		// Created for the Activity passed in. Later invites reuse it while they come from that
		// Activity.
		m_RequestDialog = new GameRequestDialog(act);
		m_RequestDialogAct = act;
		// Results reach this callback only when the Activity's result is forwarded to
		// m_CallbackManager.
		m_RequestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result gameRequestResult) {
				Log.e(TAG, "邀请成功：" + gameRequestResult.getRequestRecipients().toString());
				Log.e(TAG, "邀请requestId ：" + gameRequestResult.getRequestId());
				
				// Reports to the callback of the most recent invite call, if it gave one.
				if (m_InviteCallback != null) {
					m_InviteCallback.onSuccess();
				}
			}

			public void onCancel() {
				if (m_InviteCallback != null) {
					m_InviteCallback.onCancel();
				}
			}

			public void onError(FacebookException error) {
				Log.e(TAG, "邀请失败:" + error.toString());
				if (m_InviteCallback != null) {
					m_InviteCallback.onFailed();
				}
			}
		});
	}
	
	public void invite(Activity act, String inviteMessage, Map<String, String> extraData, final InviteCallback callback)
	{
		// Without a Facebook login, no dialog is shown and the callback fails synchronously.
		if (!WarriorFacebookLogin.getInstance().isLogged())
		{
			Log.d(TAG, "please login with facebook first");
			if (callback != null)
			{
				callback.onFailed();
			}
			return;
		}

		// The Activity is compared by reference, so a new Activity instance always gets a fresh
		// dialog.
		if (m_RequestDialog == null || m_RequestDialogAct != act)
		{
			registerCallback(act);
		}
		
		// Set before show, so this invite's callback receives the result.
		m_InviteCallback = callback;
		
		// The extra data travels with the request as a JSON string. getRecommenders later reads it
		// back as each request's "data" field.
		String jsonData = JSON.toJSONString(extraData);
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(inviteMessage)
				.setData(jsonData)
				.build();
		
		m_RequestDialog.show(content);
	}

	public void getRecommenders(final GetRecommenderCallback<GetRecommenderResult> callback)
	{
		if (!WarriorFacebookLogin.getInstance().isLogged())
		{
			Log.d(TAG, "please login with facebook first");
			// An empty message with ret false reports failure on the caller's thread, without any
			// network access.
			requestRecommenderCallback(callback, false, "");
			return;
		}

		String token 		= AccessToken.getCurrentAccessToken().getToken();
		final String urlStr = "https://graph.facebook.com/me/apprequests?access_token=" + token;

		// A blocking HttpsURLConnection is not allowed on Android's main thread, so the request
		// and its callback run on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				httpRequestGet(urlStr, (ret, msg) -> {
					requestRecommenderCallback(callback, ret, msg);
				});
			}
		}).start();
	}

	/**
	 * Parses the apprequests JSON. Each entry's "data" string becomes a recommender and its "id"
	 * is kept for deletion. For example, {"data":[{"id":"A","data":"x"}]} yields recommenders
	 * ["x"] and ids ["A"]. A response without "data" still succeeds with an empty list and leaves
	 * the previous ids in place.
	 */
	private void requestRecommenderCallback(GetRecommenderCallback<GetRecommenderResult> callback, boolean ret, String msg)
	{
		List<String> recommenders 			= new ArrayList<>();
		GetRecommenderResult recommenderRet = new GetRecommenderResult();
		if (ret)
		{
			JSONObject jsonObject = JSON.parseObject(msg);
			if (jsonObject.containsKey("data"))
			{
				JSONArray datalist 	= jsonObject.getJSONArray("data");
				synchronized (m_RequestIDList)
				{
					// Clearing and refilling happen under one lock, so deleteRecommendersData
					// never sees a half-built list.
					m_RequestIDList.clear();
					for (int i = 0; i < datalist.size(); i++)
					{
						JSONObject object= datalist.getJSONObject(i);
						recommenders.add(object.getString("data"));
						m_RequestIDList.add(object.getString("id"));
					}
				}
			}
			recommenderRet.result 			= true;
			recommenderRet.recommenders 	= recommenders;
			callback.onSuccess(recommenderRet);
		}
		else
		{
			// On failure, recommenders stays null and the stored ids are untouched.
			recommenderRet.result 			= false;
			callback.onFailed(recommenderRet);
		}
	}

	/**
	 * Starts one thread per stored id and ignores each result. The list is not cleared, so calling
	 * this again resends the same deletes.
	 */
	public void deleteRecommendersData()
	{
		if (!WarriorFacebookLogin.getInstance().isLogged())
		{
			Log.d(TAG, "please login with facebook first");
			return;
		}

		AccessToken token 	= AccessToken.getCurrentAccessToken();
		synchronized (m_RequestIDList)
		{
			for (int i = 0; i < m_RequestIDList.size(); i++)
			{
				// The method=delete query parameter lets the plain GET helper perform a Graph API
				// deletion.
				final String url = "https://graph.facebook.com/" + m_RequestIDList.get(i) + "?method=delete&access_token=" + token.getToken();
				new Thread(new Runnable() {
					@Override
					public void run() {
						httpRequestGet(url, null);
					}
				}).start();
			}
		}
	}

	/**
	 * ret is true with the response body on HTTP 200. Otherwise it is false with "" for other
	 * status codes, or the exception message, which may be null.
	 */
	public interface IRequestCallback
	{
		void DecodeFunc(boolean ret, String data);
	}

	/**
	 * Runs synchronously on the calling thread and calls the callback, if not null, on that same
	 * thread.
	 */
	private void httpRequestGet(final String url, IRequestCallback callback)
	{
		try
		{
			URL endpoint = new URL(url);
			
			HttpsURLConnection conn = (HttpsURLConnection) endpoint.openConnection();
			
			conn.setRequestMethod("GET");
			conn.setRequestProperty("accept", "*/*");
			conn.setRequestProperty("connection", "Keep-Alive");
			conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			// Connect and read each time out after 10 seconds. A timeout ends in the exception
			// branch.
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.connect();

			int code = conn.getResponseCode();
			// Only status 200 counts as success. Any other code, including other 2xx codes,
			// reports failure.
			if (code == HttpsURLConnection.HTTP_OK) {
				InputStream inputStream = conn.getInputStream();
				BufferedReader bufferedReader=new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
				StringBuffer temp = new StringBuffer();
				String line;
				// readLine drops line breaks, so a multi-line body is joined into one string. That
				// does not change parsed JSON.
				while ((line = bufferedReader.readLine()) != null) {
					temp.append(line);
				}
				bufferedReader.close();

				if (callback != null)
				{
					callback.DecodeFunc(true, temp.toString());
				}
			}
			else
			{
				Log.d(TAG, "访问url报错 : " + conn.getResponseCode());
				if (callback != null)
				{
					callback.DecodeFunc(false, "");
				}
			}

		}
		catch (Exception e)
		{
			// String.valueOf keeps a null exception message from breaking the log call.
			Log.e(TAG, String.valueOf(e.getMessage()));
			if (callback != null)
			{
				callback.DecodeFunc(false, e.getMessage());
			}
		}
		
	}
}
