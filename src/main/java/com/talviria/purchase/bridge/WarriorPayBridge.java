/*
 * Runs an in-app purchase in order: the game server creates an order, the SDK purchase system
 * builds a channel order, the pay channel takes payment, the purchase is verified, and the game
 * server order is consumed, with the outcome sent to one WarriorPayBridgeCallback. The purchase in
 * progress lives in instance fields of a lazily created singleton, so a new pay call overwrites
 * them, and clearTempData resets most of them when a flow ends. Paid but unconsumed orders are
 * kept in a map mirrored to a SQLite table, loaded by init and removed once consumed.
 * getUnconsumeOrderList and replenishOrder restore orders left unconsumed, and init must run
 * before any public method succeeds.
 */
package com.talviria.purchase.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;
import com.talviria.adjust.WarriorAdjust;
import com.talviria.common.WarriorGameInfo;
import com.talviria.common.WarriorUtil;
import com.talviria.core.WarriorGame;
import com.talviria.dbHelper.WarriorSQLiteTools;
import com.talviria.firebaseAnalytics.WarriorFirebaseAnalytics;
import com.talviria.gameServer.login.WarriorGameServerLogin;
import com.talviria.gameServer.purchase.WarriorGameServerPurchase;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCostOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseCreateOrderCallback;
import com.talviria.gameServer.purchase.WarriorGameServerPurchaseReplenishOrderCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPayCostOrderCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPayReplenishOrderCallback;
import com.talviria.paychannel.WarriorPayChannel;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.paychannel.WarriorPayPurchaseCallback;
import com.talviria.paychannel.WarriorPayQueryCallback;
import com.talviria.purchase.WarriorPurchaseCommonCallback;
import com.talviria.purchase.WarriorPurchaseSystem;
import com.talviria.warriorAnalytics.WarriorAnalytics;
import com.talviria.warriorAnalytics.WarriorThinkingAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WarriorPayBridge
{
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static       WarriorPayBridge m_Inst          = null;
	private static final String             TAG           = "WarriorPayBridge";
	/**
	 * Verification attempts for the current purchase, reset to 0 before the first attempt and when
	 * retries give up.
	 */
	private              int                m_TotalVerifyNum = 0;
	/**
	 * Kept so a failed verification can retry with the same purchase; clearTempData does not reset
	 * it.
	 */
	private              Purchase           m_CurrentPurchase       = null;
	private              String             m_CurrentProductId      = "";
	private              String             m_PurchasePos           = "";
	/**
	 * Set from the game server's createOrder answer and used as the USD amount in every revenue
	 * event.
	 */
	private              double             m_CurrentProductAmount = 0;
	//当前充值的游戏服订单号
	private              String             m_CurrentGameOrderId    = "";
	/**
	 * Serial id from the purchase system; it is the channel pay order id, the key of the local
	 * unconsumed record and the id sent for verification.
	 */
	private              String             m_CurrentSerialId       = "";
	/**
	 * Multiplies the amount to give the revenue most events report, e.g. 0.7 * 4.99 = 3.493.
	 */
	private              float              m_RevenueCoefficient    = 0.7f;
	private              Activity           m_Activity              = null;

	//数据库相关数据
	private String[] m_DbPurchaseFields = null;
	//内购表
	private String m_PurchaseDataTable = "warrior_pay_bridge";
	//未消耗订单
	private Map<String, String> m_PurchaseOrderMap = new HashMap<>();

	/**
	 * Callback of the flow in progress, replaced by each pay call and nulled by clearTempData.
	 */
	private WarriorPayBridgeCallback                 m_WarriorPayCallback                = null;
	private boolean m_Inited = false;
	
	public static WarriorPayBridge getInstance()
	{
		if (m_Inst == null) {
			m_Inst = new WarriorPayBridge();
		}
		return m_Inst;
	}

	/**
	 * 创建内购表
	 */
	private void createPurchaseDataTable()
	{
		//定义数据表的字段
		m_DbPurchaseFields = new String[]{ "id", "serialId", "productId" };
		//定义字段类型映射
		Map<String, String> dataMap = new HashMap<>();
		// id and serialId both hold the serial id, so they share one type; productId gets a wider
		// column.
		dataMap.put(m_DbPurchaseFields[0], "varchar(20)");
		dataMap.put(m_DbPurchaseFields[1], "varchar(20)");
		dataMap.put(m_DbPurchaseFields[2], "varchar(30)");
		// m_DbPurchaseFields is also set here, and the read, add and delete helpers index into it,
		// so this must run before them.
		WarriorSQLiteTools.getInstance().createDataTable("warrior_sdk_db", m_PurchaseDataTable, dataMap);
	}

	/**
	 * 从表里读
	 */
	private void launchAndReadDataTable()
	{
		//查询所有的内购订单数据
		List<Map<String, String>> tempList = WarriorSQLiteTools.getInstance().queryData("warrior_sdk_db",
				m_PurchaseDataTable, m_DbPurchaseFields, null, null, null, null, null, null);
		// A null query result leaves the map empty.
		if (tempList == null) { return; }
		for (int i = 0; i < tempList.size(); i++) {
			Map<String, String> temp = tempList.get(i);
			// Objects.equals also counts two nulls as equal, so a row with both columns null is
			// kept under a null key.
			if (Objects.equals(temp.get(m_DbPurchaseFields[0]), temp.get(m_DbPurchaseFields[1])))//第一个值等于第二个值的时候才是有效的id
			{
				// Restored as serialId to productId, the same shape addPurchaseOrderData writes.
				m_PurchaseOrderMap.put(temp.get(m_DbPurchaseFields[1]), temp.get(m_DbPurchaseFields[2]));
			}
		}
		if (WarriorGame.getInstance().getDebugMode()) {
			Log.d(TAG, "本地没有消耗的订单列表: " + JSON.toJSONString(m_PurchaseOrderMap));
		}
	}

	/**
	 * 存储内购订单
	 * @param serialId
	 * @param productId
	 */
	private void addPurchaseOrderData(String serialId, String productId)
	{
		m_PurchaseOrderMap.put(serialId, productId);//先赋一份本地的值
		//添加本地
		Map<String, String> dataMap = new HashMap<>();
		// Writing serialId into id too is what lets launchAndReadDataTable accept this row on the
		// next start.
		dataMap.put(m_DbPurchaseFields[0], serialId);//如果id和serialId相等的时候才是有效的存储数据
		dataMap.put(m_DbPurchaseFields[1], serialId);
		dataMap.put(m_DbPurchaseFields[2], productId);
		WarriorSQLiteTools.getInstance().replaceData("warrior_sdk_db", m_PurchaseDataTable, dataMap);
		if (WarriorGame.getInstance().getDebugMode()) {
			Log.e(TAG, "存储内购数据到本地" + " 订单号：" + serialId + "  productId" + productId);
		}
	}
	/**
	 * 删除消耗成功内购订单
	 * @param serialId
	 */
	private void deletePurchaseOrderData(String serialId)
	{

		//删除订单号对应的数据
		m_PurchaseOrderMap.remove(serialId);
		// Matches on id, which addPurchaseOrderData sets equal to serialId.
		String   whereStr  = m_DbPurchaseFields[0] + "=?";
		String[] whereArgs = new String[]{ serialId };
		WarriorSQLiteTools.getInstance().deleteData("warrior_sdk_db", m_PurchaseDataTable, whereStr, whereArgs);
		if (WarriorGame.getInstance().getDebugMode()) {
			Log.e(TAG, "删除本地内购订单号数据：" + serialId);
		}

	}

	public void init(Activity activity)
	{
		// A second call only logs in debug mode and keeps the first activity.
		if (m_Inited) {
			if (WarriorGame.getInstance().getDebugMode()) {
				Log.d(TAG, "init: 重复初始化");
			}
			return;
		}
		m_Activity = activity;
		WarriorPayChannel.getInstance().init(activity);
		WarriorPurchaseSystem.getInstance().init();
		// Table creation comes before the read because the read uses the field names set there.
		createPurchaseDataTable();
		launchAndReadDataTable();
		m_Inited = true;
	}
	
	public void pay(String productId, double price, String currency, String pos, String extra, final WarriorPayBridgeCallback cb)
	{
		// cb is called without a null check, so callers must pass one.
		if (!m_Inited) {
			cb.onFailed(1001, "Not init");
			return;
		}
		m_PurchasePos = pos;
		m_CurrentProductId = productId;
		// Amount stays 0 until the server answers, so the state 1 event below reports price 0.7 *
		// 0 = 0.
		m_CurrentProductAmount = 0;
		m_WarriorPayCallback = cb;
		//上报购买主动行为
		event2WarriorAnalytics(1);
		//请求服务器为这个商品创建订单
		Map<String, Object> params = new HashMap<>();
		params.put("productId", productId);
		params.put("amount", price);
		params.put("currency", currency);
		// Sent as a string, not a number.
		params.put("type", "1");
		params.put("extra", extra);
		WarriorGameServerPurchase.getInstance().createOrder(params, new WarriorGameServerPurchaseCreateOrderCallback()
		{
			@Override
			public void onSuccess(String serialId, double value)
			{
				// The server's serialId is the game order id that verifyOrderFinish later
				// consumes.
				m_CurrentGameOrderId = serialId;
				// The purchase system then gets this server amount in USD, not the caller's price
				// and currency.
				m_CurrentProductAmount = value;
				//让SDK的购买系统去构造订单
				WarriorPurchaseSystem.getInstance().createOrder(WarriorGameServerLogin.getInstance().getUserId(), m_CurrentGameOrderId, m_CurrentProductId, m_CurrentProductAmount, "USD", "", new WarriorPurchaseCommonCallback()
				{
					//创建渠道订单
					@Override
					public void onSuccess(String... params)
					{
						// The first value is the channel serial id that payByChannel and
						// verifyOrder use.
						m_CurrentSerialId = params[0];
						if (WarriorGame.getInstance().getDebugMode()) {
							Log.e(TAG, "充值创建订单成功");
						}
						payByChannel();
					}

					@Override
					public void onFailed(int code, String msg)
					{
						m_WarriorPayCallback.onFailed(code, msg);
						clearTempData();
					}

					@Override
					public void onThrow(String throwInfo)
					{
						// A throw inside the purchase system is reported as 6001 with the thrown
						// info.
						m_WarriorPayCallback.onFailed(6001, throwInfo);
						clearTempData();
					}
				});
			}

			@Override
			public void onFailed(String msg)
			{
				// The server's message must be a number string; anything else makes
				// Integer.parseInt throw NumberFormatException.
				m_WarriorPayCallback.onFailed(Integer.parseInt(msg), "游戏服创建订单失败");
				clearTempData();
			}
		});
	}

	/**
	 * 拉取商品信息列表
	 * @param productIdList
	 * @param cb
	 */
	public void pullProductInfoList(List<String> productIdList, final WarriorPayGetProductListCallback cb)
	{
		if (!m_Inited) {
			cb.onFailed("1001");
			return;
		}
		WarriorPayChannel.getInstance().pullProductInfoList(productIdList, cb);
	}

	//补单接口
	public void replenishOrder(final String serialId, final String productId, final String channelId, final WarriorPayCostOrderCallback cb)
	{
		if (!m_Inited) {
			cb.onFailed("1001");
			return;
		}
		// Restore events use state 4 before consuming a restored order and 5 after it succeeds.
		eventRestoreOrder(4, serialId, channelId, productId);
		Map<String, Object> params = new HashMap<>();
		params.put("serialId", serialId);
		// Unlike the pay flow, this consumes the serialId the caller passes, not the current order
		// fields.
		params.put("isNewPurchaseSys", 1);
		WarriorGameServerPurchase.getInstance().costOrder(params, new WarriorGameServerPurchaseCostOrderCallback()
		{

			@Override
			public void onSuccess(String code)
			{
				// CostOrder成功后需要注意：CostOrder不一定是客户端本单，也可能是补单
				// 接口是异步的，不要在这里面改变客户端流程的逻辑依赖，逻辑变量
				eventRestoreOrder(5, serialId, channelId, productId);
				// Removing the local record keeps launchAndReadDataTable from loading this order
				// again.
				deletePurchaseOrderData(serialId);
				cb.onSuccess(code);
			}

			@Override
			public void onFailed(String code)
			{
				cb.onFailed(code);
			}
		});
	}
	/**
	 * 获取漏单列表
	 * @param cb
	 */
	public void getUnconsumeOrderList(final WarriorPayReplenishOrderCallback cb)
	{
		if (!m_Inited) {
			cb.onFailed("1001");
			return;
		}
		// States 1, 2 and 3 mark query start, query result and server acceptance of the list.
		eventRestoreOrder(1, "", "", "");

		// The nested callbacks answer this call's cb, so a second call before the first
		// finishes gets its own answer.
		WarriorPayChannel.getInstance().queryPurchases(new WarriorPayQueryCallback()
		{
			@Override
			public void onSuccess(List<Purchase> list)
			{
				eventRestoreOrder(2, "", "", "");
				List<Map<String, String>> purchaseList = new ArrayList<>();
				// Each purchase goes to the server as its original JSON and signature.
				for (int i = 0; i < list.size(); i++) {
					Purchase         p  = list.get(i);
					Map<String, String> tm = new HashMap<>();
					tm.put("dataJson", p.getOriginalJson());
					tm.put("sign", p.getSignature());
					purchaseList.add(tm);
				}
				Map<String, Object> params = new HashMap<>();
				params.put("channel", "google");
				params.put("orderList", purchaseList);
				params.put("isNewPurchaseSys", 1);
				// The replenish request takes a fastjson string, while createOrder and costOrder
				// take a map.
				String paramsStr = com.alibaba.fastjson.JSONObject.toJSONString(params);
				WarriorGameServerPurchase.getInstance().replenishOrder(paramsStr, new WarriorGameServerPurchaseReplenishOrderCallback()
				{
					@Override
					public void onSuccess(List<Map<String, String>> productIdList)
					{
						eventRestoreOrder(3, "", "", "");
						// Purchases are consumed on the channel only after the server accepts
						// them; on server failure they stay unconsumed.
						WarriorPayChannel.getInstance().consumeAllOrder(list);
						// The server's list, not the queried purchases, is what the caller
						// receives.
						cb.onSuccess(productIdList);
					}

					@Override
					public void onFailed(String msg)
					{
						cb.onFailed(msg);
					}
				});
			}

			@Override
			public void onFailed(String msg)
			{
				cb.onFailed(msg);
			}
		});
	}
	/**
	 * 通过渠道进行支付
	 */
	private void payByChannel()
	{
		// Needs m_CurrentProductId and m_CurrentSerialId from a successful createOrder.
		WarriorPayChannel.getInstance().pay(m_CurrentProductId, m_CurrentSerialId, WarriorGameServerLogin.getInstance().getUserId(), new WarriorPayPurchaseCallback()
		{
			@Override
			public void onSuccess(Purchase purchase)
			{
				// Revenue events fire on channel payment, before verification, so they are sent
				// even if verification later fails.
				event2Adjust();
				eventFirstPurchase();
				event2WarriorAnalytics(2);
				event2TAUserProperty();
				event2FirebaseTotalAds();
				event2Firebase();
				m_CurrentPurchase = purchase;
				// Counter is reset so this purchase gets its full set of attempts.
				m_TotalVerifyNum = 0;
				verifyOrder(m_CurrentPurchase);
			}

			@Override
			public void onFailed(String code)
			{
				// A non-number code throws NumberFormatException from Integer.parseInt.
				m_WarriorPayCallback.onFailed(Integer.parseInt(code), "google支付失败");
				clearTempData();
			}

			@Override
			public void onCancel()
			{
				// Cancel and query are forwarded only while a callback is set; otherwise nothing
				// is reported or cleared.
				if (m_WarriorPayCallback != null) {
					m_WarriorPayCallback.onCancel();
					clearTempData();
				}
			}

			@Override
			public void onQueryOrder()
			{

				if (m_WarriorPayCallback != null) {
					m_WarriorPayCallback.onQueryOrder();
					clearTempData();
				}
			}
		});
	}
	private void event2Adjust()
	{
		// Net revenue, e.g. an amount of 1.99 gives 0.7 * 1.99 = 1.393.
		double revenue = m_RevenueCoefficient * m_CurrentProductAmount;

		AdjustEvent purchaseEvent = WarriorAdjust.getInstance().getAdjustEvent("purchase");
		if (purchaseEvent != null) {
			purchaseEvent.setRevenue(revenue, "USD");
			purchaseEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
			purchaseEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
			purchaseEvent.addCallbackParameter("wre_create_role_time", String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
			Adjust.trackEvent(purchaseEvent);
		}

		AdjustEvent fullPriceEvent = WarriorAdjust.getInstance().getAdjustEvent("internal_purchase_full_price");
		if (fullPriceEvent != null) {
			fullPriceEvent.setRevenue(m_CurrentProductAmount, "USD");
			fullPriceEvent.addCallbackParameter("wre_product_id", m_CurrentProductId);
			fullPriceEvent.addCallbackParameter("wre_order_id", m_CurrentSerialId);
			fullPriceEvent.addCallbackParameter("wre_create_role_time", String.valueOf(WarriorGameInfo.getInstance().getCreateRoleTimeStamp()));
			Adjust.trackEvent(fullPriceEvent);
		}

		// Fires for amounts strictly between 1.97 and 2.01, so a 1.99 purchase also sends
		// purchase, full price and gem events.
		if (Math.abs(m_CurrentProductAmount - 1.99) < 0.02) {
			AdjustEvent packEvent = WarriorAdjust.getInstance().getAdjustEvent("pack");
			if (packEvent != null) {
				packEvent.setRevenue(revenue, "USD");
				Adjust.trackEvent(packEvent);
			}
		}
		// Exactly one of the gem and ad_free events is sent for any amount, split at 9.99.
		if (m_CurrentProductAmount <= 9.99) {
			AdjustEvent gemEvent = WarriorAdjust.getInstance().getAdjustEvent("gem");
			if (gemEvent != null) {
				gemEvent.setRevenue(revenue, "USD");
				Adjust.trackEvent(gemEvent);
			}
		}
		if (m_CurrentProductAmount > 9.99) {
			AdjustEvent adFree = WarriorAdjust.getInstance().getAdjustEvent("ad_free");
			if (adFree != null) {
				adFree.setRevenue(revenue, "USD");
				Adjust.trackEvent(adFree);
			}
		}
	}
	private void event2Firebase()
	{
		// Firebase gets both the net revenue event and a full price event.
		double revenueFirebase = m_RevenueCoefficient * m_CurrentProductAmount;
		Bundle bundleFir       = new Bundle();
		bundleFir.putDouble("value", revenueFirebase);
		bundleFir.putString("currency", "USD");
		WarriorFirebaseAnalytics.getInstance().event("internal_app_purchase", bundleFir);

		double fullPrice = m_CurrentProductAmount;
		Bundle bundle    = new Bundle();
		bundle.putDouble("value", fullPrice);
		bundle.putString("currency", "USD");
		WarriorFirebaseAnalytics.getInstance().event("internal_purchase_full_price", bundle);
	}
	private void event2FirebaseTotalAds()
	{
		double revenueFirebase = m_RevenueCoefficient * m_CurrentProductAmount;
		Bundle bundleFir       = new Bundle();
		bundleFir.putDouble("value", revenueFirebase);
		bundleFir.putString("currency", "USD");
		// Reports purchase net revenue under the Total_Ads_Revenue event name.
		WarriorFirebaseAnalytics.getInstance().event("Total_Ads_Revenue", bundleFir);
	}
	private void event2TAUserProperty()
	{
		try {
			double revenue = m_RevenueCoefficient * m_CurrentProductAmount;
			JSONObject p = new JSONObject();
			// "add" accumulates net revenue into the user's total_pay_amount.
			p.put("total_pay_amount", revenue);
			WarriorThinkingAnalytics.getInstance().setUserProperties("add", p);

			JSONObject once = new JSONObject();
			// "setOnce" keeps only the first value sent, formatted in GMT+8.
			once.put("first_pay_time", WarriorUtil.GetDateFormat(System.currentTimeMillis(), "GMT+8:00"));
			WarriorThinkingAnalytics.getInstance().setUserProperties("setOnce", once);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	private void event2WarriorAnalytics(int state)
	{
		// States used: 1 pay start, 2 channel paid, 3 verified, 4 order consumed; price is net
		// revenue, not the full amount.
		double revenue = m_RevenueCoefficient * m_CurrentProductAmount;

		Map<String, Object> props = new HashMap<>();
		props.put("product_id", m_CurrentProductId);
		props.put("price", revenue);
		props.put("state", state);
		props.put("group_tag", WarriorGameInfo.getInstance().getUserTag());
		props.put("pos", m_PurchasePos);
		WarriorAnalytics.getInstance().event("purchase", props);
	}
	private void eventFirstPurchase()
	{
		String firstTag = WarriorGameInfo.getInstance().getFirstPurchaseRecord();
		// "1" means the first purchase event was already sent.
		if (firstTag.equals("1")) {
			return;
		}
		long nowTime = System.currentTimeMillis() / 1000;
		long cts     = WarriorGameInfo.getInstance().getCreateRoleTimeStamp();
		long space   = nowTime - cts;
		// 172800 seconds is 48 hours, e.g. a role created 100000 s ago qualifies while one created
		// 200000 s ago never gets the event or the record.
		if (space > 172800) { return; }
		// Record is set before sending, so the event goes out at most once.
		WarriorGameInfo.getInstance().setFirstPurchaseRecord("1");
		double             rev  = m_RevenueCoefficient * m_CurrentProductAmount;
		AdjustEvent firstPur = WarriorAdjust.getInstance().getAdjustEvent("first_purchase");
		if (firstPur != null) {
			firstPur.setRevenue(rev, "USD");
			Adjust.trackEvent(firstPur);
		}
	}
	private void eventRestoreOrder(int state, String orderId, String channel, String productId)
	{
		JSONObject props = new JSONObject();
		try {
			props.put("state", state);
			props.put("game_order", orderId);
			props.put("channel_order", channel);
			props.put("product_id", productId);
			WarriorAnalytics.getInstance().event("restore_purchase", props);
		} catch (Exception ex) {}
	}
	/**
	 * 获取未消耗的商品
	 * @return
	 */
	private Map<String, String> getNotConsumeProductData()
	{
		Map<String, String> tempList = new HashMap<>();
		Set<String>         keys     = m_PurchaseOrderMap.keySet();
		for (String key : keys) {
			tempList.put(key, m_PurchaseOrderMap.get(key));
		}
		return tempList;
	}

	/**
	 * 清理临时的订单值
	 */
	private void clearTempData()
	{
		// Fields become null rather than empty; m_PurchasePos and m_CurrentPurchase are not reset.
		m_CurrentGameOrderId = null;
		m_CurrentSerialId = null;
		m_CurrentProductId = null;
		m_CurrentProductAmount = 0;
		m_WarriorPayCallback = null;
	}

	/**
	 * 二次验证
	 * @param p
	 */
	private void verifyOrder(Purchase p)
	{
		// Incremented before each attempt: attempt 1 sets 1, and when attempt 5 fails the count is
		// 5, so at most five verify calls are made.
		m_TotalVerifyNum++;
		if (WarriorGame.getInstance().getDebugMode()) {
			Log.e(TAG, "开始校验订单->dataJson:" + p.getOriginalJson() + "; signature:" + p.getSignature());
		}
		//存储本地
		addPurchaseOrderData(m_CurrentSerialId, m_CurrentProductId);
		WarriorPurchaseSystem.getInstance().verifyOrder(m_CurrentSerialId, p.getOriginalJson(), p.getSignature(), new WarriorPurchaseCommonCallback()
		{
			@Override
			public void onSuccess(String... params)
			{
				verifyOrderFinish();
			}

			@Override
			public void onFailed(int code, String msg)
			{
				// At five attempts the failure is reported; below it the saved purchase is
				// retried.
				if (m_TotalVerifyNum >= 5) {
					m_TotalVerifyNum = 0;
					m_WarriorPayCallback.onFailed(code, msg);
					clearTempData();
				} else {
					if (m_CurrentPurchase != null) {
						verifyOrder(m_CurrentPurchase);
					} else {
						m_WarriorPayCallback.onFailed(code, msg);
						clearTempData();
					}
				}
			}

			@Override
			public void onThrow(String throwInfo)
			{
				// A throw reports 6002 and is not retried.
				m_WarriorPayCallback.onFailed(6002, throwInfo);
			}
		});
	}

	private void verifyOrderFinish()
	{
		// Consumes the game order id from the server, while the local record is keyed by the
		// channel serial id.
		event2WarriorAnalytics(3);
		Map<String, Object> params = new HashMap<>();
		params.put("serialId", m_CurrentGameOrderId);
		params.put("isNewPurchaseSys", 1);
		WarriorGameServerPurchase.getInstance().costOrder(params, new WarriorGameServerPurchaseCostOrderCallback()
		{
			@Override
			public void onSuccess(String params)
			{
				event2WarriorAnalytics(4);
				deletePurchaseOrderData(m_CurrentSerialId);
				// Success is reported before clearTempData, which nulls the callback this line
				// needs.
				m_WarriorPayCallback.onSuccess();
				clearTempData();
			}

			@Override
			public void onFailed(String code)
			{
				// A non-number code throws NumberFormatException from Integer.parseInt.
				m_WarriorPayCallback.onFailed(Integer.parseInt(code), "消耗订单失败");
				clearTempData();
			}
		});
	}
}
