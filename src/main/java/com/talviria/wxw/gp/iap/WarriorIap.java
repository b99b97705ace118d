/*
 * Connects the game's in-app purchases to the WarriorPayBridge singleton. Each static method takes
 * plain strings or numbers and hands the request to the bridge. Each bridge callback becomes a
 * UnitySendMessage to the UnityBridgeIapWarrior object, carrying its result as a string. Product
 * lookups return a JSON array of ids and prices. Pending orders from getUnCompleteOrders carry the
 * same three fields that completeOrder takes. MainActivity calls initPay at start-up with its
 * activity.
 */
package com.talviria.wxw.gp.iap;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.unity3d.player.UnityPlayer;
import com.talviria.gameServer.purchase.bridge.WarriorPayCostOrderCallback;
import com.talviria.gameServer.purchase.bridge.WarriorPayReplenishOrderCallback;
import com.talviria.paychannel.WarriorPayGetProductListCallback;
import com.talviria.purchase.bridge.WarriorPayBridge;
import com.talviria.purchase.bridge.WarriorPayBridgeCallback;
import com.talviria.wxw.gp.utils.GameUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarriorIap {

    /**
     * Log tag shared by the static methods and the anonymous callbacks below.
     */
    public static String TAG = "WarriorIap";
    /**
     * pay init
     */
    public static void initPay(Activity mainActivity) {
        GameUtils.Log(TAG, "initPay");
        WarriorPayBridge.getInstance().init(mainActivity);
    }

    /**
     * 商品列表
     * @param idList json字符串
     */
    public static void getProductsList(String idList)
    {
        GameUtils.Log(TAG, "getProductsList: " + idList);

        // idList must be a JSON array of string product ids, e.g. ["gem_1","gem_2"]. Invalid JSON,
        // or any element that is not a string, makes the cast in the loop throw. The empty catch
        // at the end then swallows it, so Unity gets no message at all.
        try {
            JSONArray itemList = new JSONArray(idList);
            List<String> productIdList = new ArrayList<>();
            for(int i = 0; i < itemList.length(); i++)
            {
                productIdList.add((String)itemList.get(i));
            }
            WarriorPayBridge.getInstance().pullProductInfoList(productIdList, new WarriorPayGetProductListCallback() {
                @Override
                public void onSuccess(List<ProductDetails> list)
                {
                    try {
                        GameUtils.Log(TAG, "getProductsList onSuccess: " + list.size());
                        JSONArray productsList = new JSONArray();
                        for(int i = 0; i < list.size(); i++)
                        {
                            ProductDetails item = list.get(i);
                            String productId = item.getProductId();
                            // Only one-time purchase offers are read. If
                            // getOneTimePurchaseOfferDetails returns null for a product, this line
                            // throws. The inner catch then drops the whole list, and Unity gets
                            // neither success nor failure.
                            String formatePrice = item.getOneTimePurchaseOfferDetails().getFormattedPrice();
                            // Prices arrive in micros, or millionths of the currency unit: 1990000
                            // / 1000000.0 gives 1.99. formatedPrice keeps the store's
                            // ready-to-show text.
                            double price = item.getOneTimePurchaseOfferDetails().getPriceAmountMicros() / 1000000.0;
                            JSONObject itemInfo = new JSONObject();
                            itemInfo.put("productId", productId);
                            itemInfo.put("formatedPrice", formatePrice);
                            itemInfo.put("price", price);
                            GameUtils.Log(TAG, "item" + i + ": " + productId + "," + formatePrice + "," + price);
                            productsList.put(itemInfo);
                        }

                        // The whole list goes out as one JSON string, such as
                        // [{"productId":"gem_1","formatedPrice":"$1.99","price":1.99}]. The
                        // receiver must match the key spelling formatedPrice.
                        UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnGetProductListSuccess", productsList.toString());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailed(String s)
                {
                    GameUtils.Log(TAG, "WarriorGooglePay 拉取失败，" + s);
                    UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnGetProductListFail", s);
                }
            });
        }catch (Exception e)
        {
        }
    }


    /**
     * 购买商品
     */
    public static void pay(String productId, double price)
    {
        GameUtils.Log(TAG, "pay: " + productId + "," + price);
        // The currency is always sent as USD and the two string arguments are empty, whatever
        // price is passed. Each of the four outcomes reports to its own Unity method.
        WarriorPayBridge.getInstance().pay(productId, price, "USD", "", "", new WarriorPayBridgeCallback() {
            @Override
            public void onSuccess()
            {
                GameUtils.Log(TAG, "pay onSuccess");
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnPaySuccess", productId);
            }

            @Override
            public void onFailed(int error_code, String error_info)
            {
                GameUtils.Log(TAG, "pay onFailed: " + error_code + ":" + error_info);
                // Failure text is the code and info joined by a colon, e.g. 6:some error.
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnPayFailed", error_code + ":" + error_info);
            }

            @Override
            public void onQueryOrder()
            {
                GameUtils.Log(TAG, "pay onQueryOrder");
                // The query-order result carries the product id after a QueryOrder| prefix, e.g.
                // QueryOrder|gem_1.
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnPayQueryOrder", "QueryOrder|" + productId);
            }

            @Override
            public void onCancel()
            {
                GameUtils.Log(TAG, "pay onCancel");
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnPayCancel", "");
            }
        });
    }

    /**
     * 拉取补单列表
     */
    public static void getUnCompleteOrders()
    {
        GameUtils.Log(TAG, "getUnCompleteOrders");
        WarriorPayBridge.getInstance().getUnconsumeOrderList(new WarriorPayReplenishOrderCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> list)
            {
                try {
                    GameUtils.Log(TAG, "获取补单成功" + list.toString());

                    JSONArray orderArray = new JSONArray();
                    for (int i = 0; i < list.size(); i++) {
                        Map<String, String> orderData = list.get(i);
                        String serialId = orderData.get("serialId");
                        String productId = orderData.get("productId");
                        String orderId = orderData.get("orderId");

                        // Keys are renamed on the way out. The map's serialId becomes orderId and
                        // the map's orderId becomes channelId, while productId keeps its name.
                        JSONObject orderInfo = new JSONObject();
                        orderInfo.put("orderId", serialId);
                        orderInfo.put("productId", productId);
                        orderInfo.put("channelId", orderId);

                        orderArray.put(orderInfo);
                    }

                    // All orders go out as one JSON array. If building it throws, the empty catch
                    // drops it and Unity gets no message.
                    UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnGetUnCompleteOrdersSuccess", orderArray.toString());
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailed(String s)
            {
                GameUtils.Log(TAG, "获取补单列表失败：" + s);
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnGetUnCompleteOrdersFail", s);
            }
        });
    }

    /**
     * 完成订单
     */
    public static void completeOrder(String serialId, String productId, String channelId)
    {
        GameUtils.Log(TAG, "completeOrder: " + serialId);
        // The parameters match one entry from getUnCompleteOrders: that entry's orderId is the
        // serialId here, and its channelId is the bridge's orderId.
        WarriorPayBridge.getInstance().replenishOrder(serialId, productId, channelId, new WarriorPayCostOrderCallback() {
            @Override
            public void onSuccess(String s)
            {
                // Success sends back the three inputs joined by |, e.g. s1|gem_1|c9, and ignores
                // the bridge's string. Failure sends only the bridge's text.
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnCompleteOrderSuccess", serialId + "|" + productId + "|" + channelId);
            }

            @Override
            public void onFailed(String s)
            {
                UnityPlayer.UnitySendMessage("UnityBridgeIapWarrior", "OnCompleteOrderFail", s);
            }
        });
    }
}
