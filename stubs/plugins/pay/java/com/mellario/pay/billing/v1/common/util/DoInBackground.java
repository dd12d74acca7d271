/*
 * Stands in for the pay plugin's background calls (outside code) that SkyPayServer.startUp and
 * cancelPay invoke: they enter the order in the OrderBook as pending or cancelled.
 */
package com.mellario.pay.billing.v1.common.util;

import android.app.Activity;
import android.content.Context;

import com.mellario.pay.ParamConverter;

import java.util.Map;

public class DoInBackground {

    public static void startUp(Activity activity, String orderInfo) {
        Map<String, String> order = ParamConverter.parseQuery(orderInfo);
        if (order != null && order.get("orderId") != null) {
            OrderBook.record(activity, order.get("orderId"), "pending");
        }
    }

    public static void upLoadCanclePayInfo(Context context, String orderId) {
        if (orderId != null) {
            OrderBook.record(context, orderId, "cancelled");
        }
    }
}
