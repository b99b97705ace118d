/*
 * Receives one pay flow's success, failure code, cancel or query outcome.
 */
package com.talviria.purchase.bridge;

public interface WarriorPayBridgeCallback
{
	abstract void onSuccess();
	abstract void onFailed(int code, String msg);
	abstract void onCancel();
	abstract void onQueryOrder();
}
