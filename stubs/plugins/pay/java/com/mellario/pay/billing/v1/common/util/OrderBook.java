/*
 * Stands in for the pay plugin's billing backend (outside code): the state of each order, kept in
 * the host's SharedPreferences (pending, cancelled or unpaid). A charge is never accepted: every
 * order ends unpaid.
 */
package com.mellario.pay.billing.v1.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class OrderBook {

    private static SharedPreferences book(Context context) {
        return context.getSharedPreferences("skypay_billing_orders", Context.MODE_PRIVATE);
    }

    static void record(Context context, String orderId, String state) {
        book(context).edit().putString(orderId, state).commit();
    }

    /** Records the result of charging the order and tells whether it was paid. */
    public static boolean charge(Context context, String orderId) {
        record(context, orderId, "unpaid");
        return false;
    }

    /** Charges every order that was started but has no result yet. */
    public static void resolvePending(Context context) {
        for (Map.Entry<String, ?> order : book(context).getAll().entrySet()) {
            if ("pending".equals(order.getValue())) {
                charge(context, order.getKey());
            }
        }
    }
}
